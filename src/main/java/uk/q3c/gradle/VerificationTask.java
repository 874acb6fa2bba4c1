/*
 * Builds a verification delegate, copies each Gradle project's description into it from the root
 * project's allprojects set, then runs the checks, which fail the build on any error.
 */
package uk.q3c.gradle;

import org.gradle.api.tasks.TaskAction;

import uk.q3c.git.GitHandler;

public class VerificationTask extends DelegatedTask<VerificationTaskDelegate> {

    @TaskAction
    public void verify() {

        setDelegate(new VerificationTaskDelegate(new GitHandler()));

        getProject().getAllprojects()
                    .forEach(p -> {
                        getDelegate().addProjectDescription(p.getName(), p.getDescription());
                    });

        getDelegate().execute();

    }

}
