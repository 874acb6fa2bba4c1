/*
 * Runs prepareRelease end to end on a SampleBuild, with a GitHub stub holding three issues. The
 * test commits to core's develop a new version, several issue references and an old README. It
 * then checks core's release notes, the version bump and note passed on to app, which depends on
 * core, the reordered README, and that the task leaves core with nothing uncommitted.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import github.GitHubStub;
import uk.q3c.git.GitHandler;
import uk.q3c.github.GitHubHandler;

public class PrepareReleaseTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void preparesVersionsReleaseNotesAndReadme() throws Exception {
        SampleBuild build = new SampleBuild(tmp.newFolder("demo"), tmp.newFolder("origins"));
        GitHubStub gitHub = SampleBuild.startGitHub(tmp.newFolder("home"));
        try {
            // The assertions below expect these issues to be numbered 1, 2 and 3 in this order, so
            // issue 1 is "Widget broken" and issue 3 is "Code untidy".
            for (String title : new String[]{"Widget broken", "Widget help", "Code untidy"}) {
                new GitHubHandler().createIssue("example-user/core", title, null);
            }
            File core = build.core.getProjectDir();
            // NEW_VERSION sets core's target, 1.3.0-RC1. The message fixes #1 and mentions #2 in
            // its body without a fix word.
            SampleBuild.commit(core, "version.properties", "CURRENT_VERSION=1.2.3\nNEW_VERSION=1.3.0-RC1\n", "Fix #1 the widget\n\nsee #2");
            // Issue 3 exists and follows "fixes". Issue 30 was never created and is expected only
            // as a link.
            SampleBuild.commit(core, "a.txt", "a", "Tidy up, fixes #3 and #30");
            // "resolves #9" names an issue that does not exist, and no note line for it is
            // expected. The README's download section holds "old".
            SampleBuild.commit(core, "README.md", "# core\nThe core library\n\n# Download\nold\n", "resolves #9");

            ((PrepareReleaseTask) build.root.getTasks()
                                            .getByName("prepareRelease")).release();

            String notes = read(core, "Release Notes.md");
            // Each fixed issue is expected as a list line in the form "-   [number](url): title",
            // with the title taken from GitHub.
            assertTrue(notes.contains("-   [1](https://github.com/example-user/core/issues/1): Widget broken"));
            assertTrue(notes.contains("-   [3](https://github.com/example-user/core/issues/3): Code untidy"));
            assertFalse(notes.contains("issues/9):"));
            assertTrue(notes.contains("and [30](https://github.com/example-user/core/issues/30)"));
            assertTrue(read(build.app.getProjectDir(), "Release Notes.md").contains("compile dependency version changed to: core:1.3.0-RC1"));
            // app's current version is 0.5.0; because its compile dependency core changed, it is
            // expected to receive a patch increase to 0.5.1.
            assertTrue(read(build.app.getProjectDir(), "version.properties").contains("UPDATED_VERSION=0.5.1"));
            // Only level-1 headings are kept: the project heading stays first and the regenerated
            // "#Download" follows it.
            assertEquals(Arrays.asList("# core", "#Download"), Arrays.stream(read(core, "README.md").split("\n"))
                                                                     .filter(line -> line.matches("#[^#].*"))
                                                                     .collect(Collectors.toList()));
            // The release files the task wrote in core must all be committed.
            assertFalse(new GitHandler().hasUncommittedChanges(core));
        } finally {
            gitHub.stop();
        }
    }

    private String read(File dir, String fileName) throws Exception {
        return FileUtils.readFileToString(new File(dir, fileName), StandardCharsets.UTF_8);
    }
}
