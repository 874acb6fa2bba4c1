package uk.q3c.gradle;

import java.io.IOException;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;
import org.kohsuke.github.GHIssue;

import uk.q3c.github.GitHubHandler;

/**
 * Creates an issue on GitHub, in the repository of this project, from the project properties {@code issueTitle} and
 * (optional) {@code issueBody}, e.g. {@code gradle createGitHubIssue -PissueTitle="..." -PissueBody="..."}
 */
public class CreateGitHubIssueTask extends DefaultTask {

    @TaskAction
    public void createIssue() {
        Project project = getProject();
        // Project.property throws for a missing property, so the check first gives a usage message
        // instead.
        if (!project.hasProperty("issueTitle")) {
            throw new GradleException("issueTitle is needed: gradle createGitHubIssue -PissueTitle=\"...\" [-PissueBody=\"...\"]");
        }
        String title = project.property("issueTitle")
                              .toString();
        // issueBody is optional; null means no body.
        String body = project.hasProperty("issueBody") ? project.property("issueBody")
                                                                .toString() : null;
        // same user and repository naming as the issue links of PrepareReleaseTaskDelegate.expandIssueReferences
        String repositoryName = "example-user/" + project.getName();
        try {
            GHIssue issue = new GitHubHandler().createIssue(repositoryName, title, body);
            System.out.println("Created GitHub issue " + issue.getNumber() + ": " + issue.getHtmlUrl());
        } catch (IOException e) {
            // The IOException is wrapped so the build fails with the repository named.
            throw new GradleException("Unable to create a GitHub issue in " + repositoryName, e);
        }
    }
}
