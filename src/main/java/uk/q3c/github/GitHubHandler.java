package uk.q3c.github;

import java.io.IOException;
import java.net.URL;
import java.util.Optional;

import org.kohsuke.github.GHIssue;
import org.kohsuke.github.GHIssueBuilder;
import org.kohsuke.github.GitHub;

/**
 * Calls GitHub through its API client, which takes its endpoint and token from {@code ~/.github} ({@code endpoint},
 * {@code oauth}) or from {@code GITHUB_ENDPOINT} and {@code GITHUB_OAUTH}. Connects on each call, so that it can be
 * created without any GitHub settings.
 */
public class GitHubHandler {

    /**
     * @param issueUrl
     *         https://github.com/&lt;user&gt;/&lt;repo&gt;/issues/&lt;number&gt;
     *
     * @return the title of that issue on GitHub
     */
    public Optional<String> getIssueTitle(String issueUrl) throws IOException {
        // path is /<user>/<repo>/issues/<number>
        String[] path = new URL(issueUrl).getPath()
                                         .split("/");
        // "/user/repo/issues/5".split("/") gives ["", "user", "repo", "issues", "5"]. Fewer
        // segments throw ArrayIndexOutOfBoundsException, and a non-numeric number throws
        // NumberFormatException. An issue GitHub doesn't have surfaces as FileNotFoundException.
        GHIssue issue = GitHub.connect()
                              .getRepository(path[1] + "/" + path[2])
                              .getIssue(Integer.parseInt(path[4]));
        // A null title gives an empty Optional.
        return Optional.ofNullable(issue.getTitle());
    }

    /**
     * Creates an issue in {@code repositoryName} (user/repo); {@code body} may be null
     */
    public GHIssue createIssue(String repositoryName, String title, String body) throws IOException {
        GHIssueBuilder builder = GitHub.connect()
                                       .getRepository(repositoryName)
                                       .createIssue(title);
        // A null body leaves the issue without one.
        if (body != null) {
            builder.body(body);
        }
        return builder.create();
    }
}
