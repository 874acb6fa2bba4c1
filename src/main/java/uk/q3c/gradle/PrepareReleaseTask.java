/*
 * Gradle task action that builds a PrepareReleaseTaskDelegate with new git, verification and
 * GitHub handlers. It feeds the delegate every project's compile and testCompile dependencies,
 * runs it, and fails the build if it reports errors. Any failure first prints the collected error
 * list.
 */
package uk.q3c.gradle;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.tasks.TaskAction;

import uk.q3c.git.GitHandler;
import uk.q3c.github.GitHubHandler;

/**
 * Prepares the release of a new version.
 *
 */
public class PrepareReleaseTask extends DelegatedTask<PrepareReleaseTaskDelegate> {

	@TaskAction
	public void release() {
		log.info("preparing the release");
		try {
			PrepareReleaseTaskDelegate delegate = new PrepareReleaseTaskDelegate(new GitHandler(),
					new VerificationTaskDelegate(new GitHandler()), new GitHubHandler());
			// Setting the delegate runs initialiseDelegate, so the logger, master project name and
			// project records exist before dependencies are added.
			setDelegate(delegate);
			getProject().getAllprojects().forEach(p -> passDependenciesToDelegate(p));
			getProject().getAllprojects().forEach(p -> delegate.addProjectDescription(p.getName(), p.getDescription()));
			log.info("release delegate has been set up");
			getDelegate().execute();
			if (delegate.getErrors()
				.size() > 0) {
				// This exception is caught just below, so the error list is printed before the
				// build fails.
				throw new GradleException(getClass().getName() + " failed, see preceding error list");
			}
			System.out.println("\n\nThe release has been prepared, versions set, and release notes generated.\n\n  "
					+ "Now would be a good time to review the release notes and commit changes\n\n");

		} catch (Exception e) {
			writeErrors();
			throw new GradleException(getClass().getName() + " failed, see preceding error list", e);
		}
	}

	private void passDependenciesToDelegate(Project project) {
		// A project lacking a compile or testCompile configuration makes getByName throw, which
		// release reports as a failure.
		Configuration compile = project.getConfigurations()
			.getByName("compile");

		compile.getDependencies()
			.forEach(i -> getDelegate().addCompileDependency(project.getName(), i));

		Configuration testCompile = project.getConfigurations()
			.getByName("testCompile");

		testCompile.getDependencies()
			.forEach(i -> getDelegate().addTestCompileDependency(project.getName(), i));
	}

}
