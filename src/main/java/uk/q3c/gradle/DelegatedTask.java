package uk.q3c.gradle;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.slf4j.Logger;

/**
 * Base class for release manager tasks. Holds a single {@link TaskDelegate} type which is used to carry out the operations. Initialises the delegate
 * based on the project data from the current root project.
 *
 * @param <D> the type of the delegate
 */
public class DelegatedTask<D extends TaskDelegate> extends DefaultTask {
	private D delegate;
	protected Logger log;
	protected List<String> errors = new ArrayList<>();

	/**
	 * getProject() is usable in a Gradle task constructor, so the logger is fixed at construction.
	 */
	public DelegatedTask() {
		log = getProject().getLogger();

	}

	public D getDelegate() {
		return delegate;
	}

	/**
	 * Setting the delegate also loads it with data from every project, so the project must be
	 * configured before this call.
	 */
	public void setDelegate(D delegate) {
		this.delegate = delegate;
		initialiseDelegate();
	}

	protected void initialiseDelegate() {
		delegate.setLog(getProject().getLogger());
		delegate.setMasterProjectName(getProject().getName());
		getProject().getAllprojects().forEach(p -> delegate.addProject(p.getName(), p.getProjectDir(), p.getGroup().toString()));
		getProject().getAllprojects().forEach(p -> delegate.addProjectDescription(p.getName(), p.getDescription()));
	}

	public List<String> getErrors() {
		return errors;
	}

	protected void check(Project project, boolean valid, String msg) {
		check(project.getName(), valid, msg);
	}

	protected void check(String projectName, boolean valid, String msg) {
		if (!valid) {
			errors.add(projectName + ": " + msg);
		}
	}

	/**
	 * Merges the delegate's errors into this task's list, so calling this twice prints the
	 * delegate's errors twice.
	 */
	protected void writeErrors() {
		errors.addAll(delegate.getErrors());
		System.out.println("\n\n ===================== Errors ====================\n");
		errors.forEach(p -> System.out.println(p));
		System.out.println("\n =================================================\n");
	}
}
