/*
 * Calls expandIssueReferences directly, without any repository or GitHub. The method is expected
 * to turn issue references in a commit message into Markdown links, to add only this project's
 * issues that follow a fix word to the given set, and to record an error for a reference it cannot
 * parse.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.Test;

import uk.q3c.git.GitHandler;
import uk.q3c.github.GitHubHandler;
import uk.q3c.github.GitHubIssue;

public class PrepareReleaseTaskDelegateTest {

    private static final String ISSUES = "https://github.com/example-user/core/issues/";

    /**
     * JUnit 4 creates a new instance for each test method, so the delegate's errors and the fixes
     * set start empty in every test.
     */
    private final PrepareReleaseTaskDelegate delegate = new PrepareReleaseTaskDelegate(new GitHandler(),
            new VerificationTaskDelegate(new GitHandler()), new GitHubHandler());
    /**
     * A TreeSet orders by GitHubIssue.compareTo, so the same issue referenced twice is kept once.
     */
    private final Set<GitHubIssue> fixes = new TreeSet<>();

    @Test
    public void onlyAReferenceAfterAFixWordIsAFix() {
        // "Fix#3" counts as a fix even without a space and gains one in the output. "#30" after
        // "see" is linked but is no fix. The second "fixes #3" repeats issue 3, so the set holds
        // only 3.
        String expanded = delegate.expandIssueReferences("Fix#3, see #30 and fixes #3", "core", fixes);

        assertEquals("Fix [3](" + ISSUES + "3), see [30](" + ISSUES + "30) and fixes [3](" + ISSUES + "3)", expanded);
        assertEquals("[3]", fixes.stream()
                                 .map(f -> f.getIssueNumber())
                                 .collect(Collectors.toList())
                                 .toString());
    }

    @Test
    public void anotherRepositorysReferenceIsLinkedButIsNoFix() {
        // A user/repo reference is linked to that repository with the label "lib 4", but it is not
        // recorded as a fix of core.
        String expanded = delegate.expandIssueReferences("fixes other/lib#4", "core", fixes);

        assertEquals("fixes [lib 4](https://github.com/other/lib/issues/4)", expanded);
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void malformedReferenceIsAnError() {
        // A reference with a repository but no user is left as written, and one error naming the
        // project is recorded.
        String expanded = delegate.expandIssueReferences("fixes repo#3", "core", fixes);

        assertEquals("fixes repo#3", expanded);
        assertEquals("[Unable to parse probable issue reference 'repo#3' in core]", delegate.getErrors()
                                                                                          .toString());
    }
}
