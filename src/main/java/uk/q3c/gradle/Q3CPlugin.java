/*
 * Registers the four release tasks on the project under the names verifyRelease, prepareRelease,
 * createGitHubIssue and release.
 */
package uk.q3c.gradle;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class Q3CPlugin implements Plugin<Project> {

    @Override
    public void apply(Project target) {
        target.getTasks()
                .create("verifyRelease", VerificationTask.class);
        target.getTasks()
                .create("prepareRelease", PrepareReleaseTask.class);
        target.getTasks()
                .create("createGitHubIssue", CreateGitHubIssueTask.class);
        target.getTasks()
                .create("release", ReleaseTask.class);
    }
}
