/*
 * Wraps JGit commands for one project repository at a time. Each public method opens the
 * repository at projectDir with Git.open, runs one command and closes it through
 * try-with-resources, so no state is held between calls and the methods can be called in any
 * order. Any failure is rethrown as GitHandlerException naming the directory, except in isRepo,
 * which answers false instead. Merge and push results are checked by code that throws IOException
 * inside the try block, so those rejections are wrapped in the same way as JGit's own errors.
 */
package uk.q3c.git;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeCommand.FastForwardMode;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

/**
 * Git operations on the repository of a single project. Each project directory is the work tree of its own repository
 * ({@code <projectDir>/.git}), so each project is versioned, tagged and pushed on its own. Every failure is thrown as a
 * {@link GitHandlerException}.
 */
public class GitHandler {

    /**
     * Staged or changed tracked files count as uncommitted changes; untracked files do not.
     */
    public boolean hasUncommittedChanges(File projectDir) {
        try (Git git = Git.open(projectDir)) {
            // JGit's uncommitted changes cover added, changed, removed, missing, modified and
            // conflicting paths but not untracked ones, so deleting a tracked file counts and a
            // new unadded file does not.
            return !git.status()
                       .call()
                       .getUncommittedChanges()
                       .isEmpty();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to read the commit status of " + projectDir, e);
        }
    }

    /**
     * True when the directory holds a repository with at least one commit
     */
    public boolean isRepo(File projectDir) {
        try (Git git = Git.open(projectDir)) {
            // In a freshly initialised repository HEAD points at an unborn branch and resolves to
            // null. A folder with no repository makes Git.open throw, and that case also ends as
            // false.
            return git.getRepository()
                      .resolve("HEAD") != null;
        } catch (Exception e) {
            return false;
        }
    }

    public String currentBranch(File projectDir) {
        try (Git git = Git.open(projectDir)) {
            // Gives the short branch name, such as "master"; when HEAD is detached, JGit returns
            // the commit id instead.
            return git.getRepository()
                      .getBranch();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to read the current branch of " + projectDir, e);
        }
    }

    public boolean developIsAheadOfMaster(File projectDir) {
        // Walks the whole develop-not-master log just to test for emptiness, and throws
        // GitHandlerException if either branch is missing.
        return !extractCommitComments(projectDir).isEmpty();
    }

    /**
     * The full messages of the commits on develop that are not on master, newest first
     */
    public Set<String> extractCommitComments(File projectDir) {
        try (Git git = Git.open(projectDir)) {
            Set<String> comments = new LinkedHashSet<>();
            // Starting from develop's tip and excluding everything reachable from master's tip
            // gives the same commits as "git log master..develop".
            Iterable<RevCommit> commits = git.log()
                                             .add(branch(git, "develop"))
                                             .not(branch(git, "master"))
                                             .call();
            // LinkedHashSet keeps the log's order and keeps only one copy of identical trimmed
            // messages, so two commits both saying "Fix #1" yield one entry. Trimming drops the
            // trailing newline a commit message usually ends with.
            commits.forEach(c -> comments.add(c.getFullMessage()
                                               .trim()));
            return comments;
        } catch (Exception e) {
            throw new GitHandlerException("Unable to read the develop commits of " + projectDir, e);
        }
    }

    private ObjectId branch(Git git, String branch) throws IOException {
        // Looking up refs/heads/ exactly means only a local branch matches, never a tag or a
        // remote-tracking ref of the same name. A missing branch becomes an IOException that the
        // calling method wraps.
        Ref ref = git.getRepository()
                     .exactRef(Constants.R_HEADS + branch);
        if (ref == null) {
            throw new IOException("there is no branch '" + branch + "'");
        }
        return ref.getObjectId();
    }

    public void addFileToGit(File projectDir, String fileName) {
        try (Git git = Git.open(projectDir)) {
            git.add()
               .addFilepattern(fileName)
               .call();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to add " + fileName + " to git in " + projectDir, e);
        }
    }

    public void commit(File projectDir, String message) {
        try (Git git = Git.open(projectDir)) {
            git.commit()
               .setMessage(message)
               .call();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to commit in " + projectDir, e);
        }
    }

    public void checkout(File projectDir, String branch) {
        // Switches to an existing ref by name and does not create a branch.
        try (Git git = Git.open(projectDir)) {
            git.checkout()
               .setName(branch)
               .call();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to check out " + branch + " in " + projectDir, e);
        }
    }

    /**
     * Merges {@code branch} into the branch checked out; fails if that is not a fast-forward
     */
    public void mergeBranch_FastForwardOnly(File projectDir, String branch) {
        try (Git git = Git.open(projectDir)) {
            // The branch is resolved through branch(), so only a local branch can be merged.
            // FF_ONLY makes JGit report a failed status on diverged histories rather than creating
            // a merge commit.
            MergeResult result = git.merge()
                                    .include(branch(git, branch))
                                    .setFastForward(FastForwardMode.FF_ONLY)
                                    .call();
            // A successful status covers both a fast-forward and an already up-to-date branch. Any
            // other status becomes an IOException, so the catch below reports it with the
            // directory.
            if (!result.getMergeStatus()
                       .isSuccessful()) {
                throw new IOException("not a fast-forward: " + result.getMergeStatus());
            }
        } catch (Exception e) {
            throw new GitHandlerException("Unable to merge " + branch + " in " + projectDir, e);
        }
    }

    /**
     * Tags HEAD
     */
    public void tag(File projectDir, String tagName) {
        try (Git git = Git.open(projectDir)) {
            git.tag()
               .setName(tagName)
               .call();
        } catch (Exception e) {
            throw new GitHandlerException("Unable to tag " + projectDir + " with " + tagName, e);
        }
    }

    /**
     * Pushes {@code branch} to origin
     */
    public void push(File projectDir, String branch) {
        try (Git git = Git.open(projectDir)) {
            // The branch string is used as a refspec, so "develop:master" pushes local develop to
            // origin's master. JGit reports a rejected ref in the results rather than by throwing,
            // hence checkPushed.
            checkPushed(git.push()
                           .setRemote("origin")
                           .add(branch)
                           .call());
        } catch (Exception e) {
            throw new GitHandlerException("Unable to push " + branch + " of " + projectDir + " to origin", e);
        }
    }

    /**
     * Pushes the tags to origin
     */
    public void pushTags(File projectDir, String branch) {
        try (Git git = Git.open(projectDir)) {
            checkPushed(git.push()
                           .setRemote("origin")
                           .setPushTags()
                           .call());
        } catch (Exception e) {
            throw new GitHandlerException("Unable to push the tags of " + projectDir + " to origin", e);
        }
    }

    /**
     * Checks every remote ref update of every result and accepts only OK and UP_TO_DATE. For
     * example, a REJECTED_NONFASTFORWARD status on refs/heads/master throws at once, naming that
     * ref, and the remaining updates are not looked at.
     */
    private void checkPushed(Iterable<PushResult> results) throws IOException {
        for (PushResult result : results) {
            for (RemoteRefUpdate update : result.getRemoteUpdates()) {
                RemoteRefUpdate.Status status = update.getStatus();
                if (status != RemoteRefUpdate.Status.OK && status != RemoteRefUpdate.Status.UP_TO_DATE) {
                    throw new IOException("origin rejected " + update.getRemoteName() + ": " + status);
                }
            }
        }
    }
}
