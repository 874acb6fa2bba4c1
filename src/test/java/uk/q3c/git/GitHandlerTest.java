/*
 * Runs GitHandler against real repositories in a temporary folder. One test checks repository
 * detection and what counts as an uncommitted change. The other builds a diverged master and
 * develop, with a local bare origin, and expects both a fast-forward-only merge and a
 * non-fast-forward push to fail with GitHandlerException.
 */
package uk.q3c.git;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.q3c.gradle.SampleBuild;

public class GitHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final GitHandler gitHandler = new GitHandler();

    @Test
    public void repositoryAndUncommittedChanges() throws Exception {
        File dir = tmp.newFolder("project");
        // A plain folder has no repository, so Git.open fails and isRepo answers false.
        assertFalse(gitHandler.isRepo(dir));
        Git.init()
           .setDirectory(dir)
           .call()
           .close();
        // The repository exists but has no commit yet, so HEAD does not resolve.
        assertFalse(gitHandler.isRepo(dir));
        SampleBuild.commit(dir, "a.txt", "a", "first");
        assertTrue(gitHandler.isRepo(dir));

        new File(dir, "untracked.txt").createNewFile();
        assertFalse(gitHandler.hasUncommittedChanges(dir));
        new File(dir, "a.txt").delete();
        assertTrue(gitHandler.hasUncommittedChanges(dir));
    }

    @Test
    public void divergedBranchesFailToMergeAndToPush() throws Exception {
        File dir = tmp.newFolder("project");
        SampleBuild.initRepo(dir, new File(tmp.getRoot(), "origin.git"));
        try (Git git = Git.open(dir)) {
            SampleBuild.commit(dir, "a.txt", "a", "first");
            gitHandler.push(dir, "master");
            // develop is created at "first" but not checked out, so the next commit lands on
            // master only.
            git.branchCreate()
               .setName("develop")
               .call();
            SampleBuild.commit(dir, "b.txt", "master", "on master");
            gitHandler.checkout(dir, "develop");
            SampleBuild.commit(dir, "a.txt", "develop", "Fix #1 on develop");
            assertTrue(gitHandler.extractCommitComments(dir)
                                 .contains("Fix #1 on develop"));
            // This refspec updates origin's master from "first" to the develop commit as a
            // fast-forward, so the push is accepted.
            gitHandler.push(dir, "develop:master");
        }
        try {
            gitHandler.checkout(dir, "master");
            // Local master holds "on master", which develop lacks, so a fast-forward is
            // impossible.
            gitHandler.mergeBranch_FastForwardOnly(dir, "develop");
            fail("diverged branches can't be fast-forwarded");
        } catch (GitHandlerException e) {
            // expected
        }
        try {
            // Local master lacks the develop commit that origin's master now has, so origin
            // rejects the push and checkPushed throws.
            gitHandler.push(dir, "master");
            fail("origin rejects a push that is not a fast-forward");
        } catch (GitHandlerException e) {
            // expected
        }
    }
}
