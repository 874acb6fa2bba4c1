/*
 * Runs the release task on a SampleBuild in which only core has a NEW_VERSION. It expects core to
 * be merged to master, pushed with a tag for the new version and to have its version properties
 * rolled forward. It also expects the root project, which has no new version, to get no push and
 * no tag.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReleaseTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tagsAndPushesOnlyTheChangedProjects() throws Exception {
        File origins = tmp.newFolder("origins");
        SampleBuild build = new SampleBuild(tmp.newFolder("demo"), origins);
        // SampleBuild leaves develop checked out, so this commit lands on core's develop.
        SampleBuild.commit(build.core.getProjectDir(), "version.properties", "CURRENT_VERSION=1.2.3\nNEW_VERSION=1.3.0-RC1\n", "new version");

        ((ReleaseTask) build.root.getTasks()
                                 .getByName("release")).release();

        try (Git core = Git.open(build.core.getProjectDir()); Repository origin = Git.open(new File(origins, "core.git"))
                                                                                   .getRepository()) {
            Repository repo = core.getRepository();
            assertEquals("master", repo.getBranch());
            // Equal ids on develop and master show that develop was merged into master.
            assertEquals(repo.resolve("develop"), repo.resolve("master"));
            assertEquals(repo.resolve("master"), origin.resolve("master"));
            // The tag is named after the new version and must have reached origin.
            assertNotNull(origin.exactRef("refs/tags/1.3.0-RC1"));
            ProjectRecord record = new ProjectRecord(null);
            record.setDir(build.core.getProjectDir());
            record.setLog(build.root.getLogger());
            // Reading version.properties back shows the roll: the new version becomes current, the
            // old current becomes previous, and NEW_VERSION is left empty.
            record.collectVersionProperties();
            assertEquals("1.3.0-RC1", record.getCurrentVersion().get());
            assertEquals("1.2.3", record.getPreviousVersion().get());
            assertEquals("", record.getNewVersion().get());
        }
        try (Repository rootOrigin = Git.open(new File(origins, "demo.git"))
                                        .getRepository(); Git root = Git.open(build.dir)) {
            assertEquals("master", root.getRepository()
                                       .getBranch());
            // SampleBuild never pushes, so a null master on the root's origin shows that the
            // release pushed nothing from the root.
            assertNull(rootOrigin.resolve("master"));
            assertEquals(0, root.tagList()
                                .call()
                                .size());
        }
    }
}
