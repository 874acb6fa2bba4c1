/*
 * Applies the plugin to a project named demo, with the GitHub client pointed at a local stub
 * through startGitHub. The test expects createGitHubIssue to refuse to run without an issueTitle
 * property and to create nothing. Once the title is set, it expects the task to create issue 1
 * with that title in example-user/demo.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;

import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import github.GitHubStub;
import uk.q3c.github.GitHubHandler;

public class CreateGitHubIssueTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createsAnIssueOnlyWithATitle() throws Exception {
        // startGitHub writes a .github file in the temporary home and sets user.home, so
        // GitHub.connect reads the stub's endpoint from there.
        GitHubStub gitHub = SampleBuild.startGitHub(tmp.newFolder("home"));
        try {
            Project root = ProjectBuilder.builder()
                                         .withName("demo")
                                         .withProjectDir(tmp.newFolder("demo"))
                                         .build();
            root.getPluginManager()
                .apply(Q3CPlugin.class);
            CreateGitHubIssueTask task = (CreateGitHubIssueTask) root.getTasks()
                                                                     .getByName("createGitHubIssue");
            // The task names the repository "example-user/" plus the project name, here demo, and
            // the first issue there is expected to get number 1.
            String url = "https://github.com/example-user/demo/issues/1";
            try {
                task.createIssue();
                fail("an issue needs a title");
            } catch (GradleException e) {
                assertTrue(e.getMessage()
                            .contains("issueTitle"));
            }
            try {
                // The client throws FileNotFoundException when issue 1 is not found, which shows
                // the failed run created nothing.
                new GitHubHandler().getIssueTitle(url);
                fail("no issue should have been created");
            } catch (FileNotFoundException e) {
                // GitHub has no such issue
            }

            // Extra properties are visible to hasProperty and property, so this stands in place of
            // -PissueTitle. No issueBody is set, so the body passed on is null.
            root.getExtensions()
                .getExtraProperties()
                .set("issueTitle", "Release button missing");
            task.createIssue();
            assertEquals("Release button missing", new GitHubHandler().getIssueTitle(url)
                                                                      .get());
        } finally {
            // The stub is stopped even when an assertion fails.
            gitHub.stop();
        }
    }
}
