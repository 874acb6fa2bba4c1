/*
 * Holds one issue reference as a mutable bean filled through its setters. Its identity is the
 * issue number together with the URL, so issue 3 of two different repositories stays two entries
 * in a TreeSet or HashSet. compareTo, equals and hashCode all use the same two fields.
 */
package uk.q3c.github;

import java.util.Objects;

/**
 * An issue referenced in a commit comment. Ordered by issue number, then URL, consistent with {@link #equals}.
 */
public class GitHubIssue implements Comparable<GitHubIssue> {

    private int issueNumber;
    private String issueUrl;
    private String issueLink;
    private String issueTitle;

    public int getIssueNumber() {
        return issueNumber;
    }

    public void setIssueNumber(int issueNumber) {
        this.issueNumber = issueNumber;
    }

    public String getIssueUrl() {
        return issueUrl;
    }

    public void setIssueUrl(String issueUrl) {
        this.issueUrl = issueUrl;
    }

    public String getIssueLink() {
        return issueLink;
    }

    public void setIssueLink(String issueLink) {
        this.issueLink = issueLink;
    }

    public String getIssueTitle() {
        return issueTitle;
    }

    public void setIssueTitle(String issueTitle) {
        this.issueTitle = issueTitle;
    }

    @Override
    public int compareTo(GitHubIssue other) {
        if (issueNumber != other.issueNumber) {
            // Numbers are compared as numbers, so issue 3 sorts before issue 30, where comparing
            // the text would also give that but would put 30 before 4.
            return Integer.compare(issueNumber, other.issueNumber);
        }
        // String.valueOf turns a null URL into "null" instead of throwing. Two issues with the
        // same number and null URLs therefore compare as 0, just as equals treats them as equal.
        return String.valueOf(issueUrl)
                     .compareTo(String.valueOf(other.issueUrl));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass is never
        // equal to a GitHubIssue.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GitHubIssue other = (GitHubIssue) o;
        return issueNumber == other.issueNumber && Objects.equals(issueUrl, other.issueUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(issueNumber, issueUrl);
    }
}
