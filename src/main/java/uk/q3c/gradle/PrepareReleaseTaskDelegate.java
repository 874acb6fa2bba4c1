/*
 * Runs release preparation over all project records. Verification comes first. Each record then
 * loads its version properties and commit comments, version changes are pushed along dependency
 * links, and changed version.properties files are saved. Release notes and README files are
 * written and committed, and a version table is printed. Release notes turn issue references in
 * commit comments, such as "#12" or "user/repo#12", into markdown links to GitHub issues, and keep
 * those after a fix word as change-log entries checked through the GitHub handler. Non-fatal
 * problems collect in the inherited errors list, which getErrors merges with the verification
 * delegate's errors.
 */
package uk.q3c.gradle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.gradle.api.GradleException;
import org.gradle.api.artifacts.Dependency;

import uk.q3c.git.GitHandler;
import uk.q3c.github.GitHubHandler;
import uk.q3c.github.GitHubIssue;
import uk.q3c.github.Readme;

/**
 * Target of {@link PrepareReleaseTask}
 */
public class PrepareReleaseTaskDelegate extends TaskDelegateBase {


    /**
     * word which immediately precede issue numbers and url which indicate the issue has been fixed -candidate for
     * release notes
     */
    private List<String> expansionWords = Arrays.asList("fix", "close", "resolve", "fixes", "closes", "resolves",
            "fixed", "closed", "resolved");

    /**
     * Configured from this delegate and run at the start of execute; its errors are reported
     * together with this delegate's own.
     */
    private VerificationTaskDelegate verificationDelegate;
    /**
     * Used only to look up issue titles when checking the references collected as fixes.
     */
    private GitHubHandler gitHubHandler;

    /**
     * Creates a fully configured {@link PrepareReleaseTaskDelegate}
     */
    public PrepareReleaseTaskDelegate(GitHandler gitHandler, VerificationTaskDelegate verificationDelegate, GitHubHandler gitHubHandler) {
        super(gitHandler);
        this.verificationDelegate = verificationDelegate;
        this.gitHubHandler = gitHubHandler;
    }


    @Override
    public void execute() {
        // Verification runs before any file is read or written.
        verificationDelegate.configureFrom(this);
        verificationDelegate.execute();

        log.info("Preparing project records");
        // Every record loads its properties and comments before any change is pushed, because
        // pushing reads and writes the versions of dependant records.
        projects.forEach((k, v) -> v.prepare());

        log.info("Processing changes to versions");
        // Each changed project notifies its dependants, which may gain an updated patch version
        // and dependency comments. This must finish before properties are stored and release notes
        // written, since both use those updated versions and comments.
        projects.forEach((k, v) -> v.processChange());

        log.info("Writing version properties files");
        projects.forEach((k, v) -> {
            if (v.hasChangedVersion()) {
                v.storeProperties();
            }
        });

        log.info("creating release notes ");
        createReleaseNotes();

        log.info("creating README");
        createReadme();

        log.info("Committing release notes and version.properties");
        projects.forEach((k, v) -> {
            if (v.hasChangedVersion()) {
                // The commit follows the release notes, README and properties files being added to
                // git, so they all land in one commit per changed project.
                gitHandler.commit(v.getDir(), "Release notes and version.properties generated");
            }
        });


        log.info("Generating report");
        report();


    }

    /**
     * Creates or updates the README for each project whose version has changed, and adds it to git
     */
    private void createReadme() {
        projects.forEach((k, v) -> {
            if (versionHasChanged(k)) {
                Readme readme = new Readme(v);
                try {
                    readme.execute();
                    gitHandler.addFileToGit(v.getDir(), Readme.filename);
                } catch (IOException e) {
                    // A README failure stops the task, whereas a release notes IOException is only
                    // recorded in errors.
                    throw new GradleException("Unable to process README", e);
                }
            }
        });
    }

    /**
     * For each project whose version has changed, writes Release Notes.md in its directory: a
     * heading, the version description, a change log of checked fixes, dependency changes and full
     * commit comments. The file is then added to git. An IOException is recorded and the loop
     * moves on. A failure to read the version description throws a GradleException and ends the
     * task.
     */
    public void createReleaseNotes() {

        for (String projectName : getProjectNames()) {
            System.out.println("creating release notes for " + projectName);
            try {
                ProjectRecord projectRecord = projects.get(projectName);

                if (versionHasChanged(projectName)) {

                    File f = projectRecord.releaseNotesFile();
                    List<String> lines = new ArrayList<>();

                    // A TreeSet keeps the change log sorted by GitHubIssue's natural ordering, and
                    // that ordering also decides which entries count as duplicates.
                    Set<GitHubIssue> fixes = new TreeSet<>();
                    List<String> expandedCommitSummaries = new ArrayList<>();
                    List<String> expandedCommitComments = new ArrayList<>();
                    List<String> expandedUpdateComments = new ArrayList<>();
                    for (String comment : projects.get(projectName)
                            .getCommitComments()) {
                        // The summary and the full comment are both expanded into the same fixes
                        // set, so a reference in the first line is collected from each.
                        String summary = comment.split("\n")[0];
                        expandedCommitSummaries.add(expandIssueReferences(summary, projectName, fixes));

                        // emphasise first line of commit comment
                        comment = emphasiseCommentSummary(comment);

                        expandedCommitComments.add(expandIssueReferences(comment, projectName, fixes));
                    }

                    for (String comment : projects.get(projectName)
                            .getVersionUpdateComments()) {
                        expandedUpdateComments.add(expandIssueReferences(comment, projectName, fixes));
                    }
                    System.out.println(fixes.size() + " fixes identified from comments");
                    // Must come before the change log is written: it sets the title each
                    // change-log line prints and drops references whose title could not be
                    // retrieved.
                    verifyIssueReferences(fixes);


                    lines.add("### Release Notes for " + projectName + " " + finalVersion(projectName));
                    lines.add("");
                    lines.add(getVersionDescription(projectName));

                    lines.add("");
                    lines.add("#### Change log");
                    lines.add("");
                    fixes.forEach(fix -> lines.add("-   " + fix.getIssueLink() + ": " + fix.getIssueTitle()));


                    lines.add("");
                    lines.add("");


                    lines.add("#### Dependency changes");
                    lines.add("");
                    expandedUpdateComments.forEach(c -> lines.add("   " + c));

                    lines.add("");
                    lines.add("#### Detail");
                    lines.add("");
                    // Each full commit comment is followed by a blank line and a markdown
                    // horizontal rule.
                    expandedCommitComments.forEach(c -> {
                        lines.add(c);
                        lines.add("");
                        lines.add("---");
                    });


                    // Overwrites any existing release notes file.
                    FileUtils.writeLines(f, lines);
                    gitHandler.addFileToGit(projectRecord.getDir(), f.getName());
                }
            } catch (IOException e) {
                errors.add("Unable to create release notes file for " + projectName);
            }
        }
    }

    /**
     * Checks each collected fix against GitHub. A title found is stored on the issue; an empty
     * result or any exception marks the issue invalid. Invalid issues are then removed from the
     * passed set itself, so the caller's change log lists only issues with retrieved titles.
     */
    private void verifyIssueReferences(Set<GitHubIssue> fixes) {

        //verify issues exist on GitHub
        Set<GitHubIssue> invalidIssues = new HashSet<>();
        fixes.forEach(fix -> {
            try {
                Optional<String> title = gitHubHandler.getIssueTitle(fix.getIssueUrl());
                if (title.isPresent()) {
                    fix.setIssueTitle(title.get());
                } else {
                    invalidIssues.add(fix);
                }
            } catch (Exception e) {
                invalidIssues.add(fix);
            }
        });

        // Removal happens after the loop because removing from the TreeSet while iterating it
        // would throw ConcurrentModificationException.
        fixes.removeAll(invalidIssues);
        System.out.println(invalidIssues.size() + " invalid issues references removed from fixes (probably typos in reference or access to GitHub API)");

        invalidIssues.forEach(i -> System.out.println("\t- " + i.getIssueUrl()));

        System.out.println(fixes.size() + " remaining identified fixes");
    }


    /**
     * Wraps the first line of a multi-line comment in asterisks for markdown emphasis, e.g. "Fix
     * typo\nDetails" becomes "*Fix typo*\nDetails". A single-line comment comes back unchanged.
     */
    public String emphasiseCommentSummary(String comment) {
        if (comment.contains("\n")) {
            int eol = comment.indexOf("\n");
            return "*" + comment.substring(0, eol) + "*" + comment.substring(eol);
        } else {
            return comment;
        }
    }

    private String getVersionDescription(String project) {
        File file = projects.get(project)
                .versionDescriptionFile();
        try {
            // Reads the whole version description file with the platform default encoding.
            return FileUtils.readFileToString(file);
        } catch (IOException e) {
            throw new GradleException("Unable to read version description " + file.getAbsolutePath());
        }

    }


    public String expandIssueReferences(String comment, String projectName, Set<GitHubIssue> fixes) {

        String gitHub = "https://github.com/";
        // Spacing splits "Fix#12" into two tokens, so the fix-word check sees "Fix" as the token
        // before the reference; only these four spellings are spaced.
        String amendedComment = comment.replace("Fix#", "Fix #");
        amendedComment = amendedComment.replace("fix#", "fix #");
        amendedComment = amendedComment.replace("See#", "See #");
        amendedComment = amendedComment.replace("see#", "see #");

        // The default tokenizer splits on whitespace; token positions are kept so the previous
        // token can be checked.
        StrTokenizer tokenizer = new StrTokenizer(amendedComment);


        List<String> tokenList = tokenizer.getTokenList();
        String expandedComment = amendedComment;


        for (int i = 0; i < tokenList.size(); i++) {
            String token = tokenList.get(i);
            if (token.contains("#")) {

                token = StringUtils.removeEnd(token, ".");
                token = StringUtils.removeEnd(token, ",");
                // Emphasis from emphasiseCommentSummary can leave an asterisk on a summary's first
                // or last word, as in "#12*". Stripping it lets the number parse and the
                // replacement match the bare reference.
                token = StringUtils.removeEnd(token, "*");
                token = StringUtils.removeStart(token, "*");

                String expandedToken = "";
                StringBuilder issueUrl = new StringBuilder();

                GitHubIssue issue = new GitHubIssue();

                String userRepo = null;
                String user = "example-user"; // defaulted, overwritten if user/repo is supplied
                String repo = projectName;
                boolean isIssueReference = false;
                int index = token.indexOf('#');
                try {
                    // A token counts as a reference only if everything after its first '#' parses
                    // as an int: "#12" and "a/b#7" pass, while "#12a", "C#" and "#12;" do not.
                    Integer.parseInt(token.substring(index + 1));
                    isIssueReference = true;
                } catch (NumberFormatException nfe) {
                    isIssueReference = false;
                }

                if (isIssueReference) {
                    // may be just the issue number, or may refer to another project in the same organisation
                    try {
                        String issueNumber;
                        if (token.startsWith("#")) {
                            // just issue number
                            issueNumber = token.substring(1);
                        } else {
                            // explicit user/repo
                            String[] s = token.split("#");
                            userRepo = s[0];
                            issueNumber = s[1];
                            // A token like "a#1" has no '/', so s[1] throws here and the catch
                            // below records an error instead.
                            s = userRepo.split("/");
                            user = s[0];
                            repo = s[1];
                        }

                        // just in case there is a full stop or semi-colon after the sentence, or deliberate reference to more than one issue
                        issueNumber = StringUtils.removeEnd(issueNumber, ".");
                        issueNumber = StringUtils.removeEnd(issueNumber, ",");
                        issueNumber = StringUtils.removeEnd(issueNumber, ";");
                        issue.setIssueNumber(Integer.parseInt(issueNumber));
                        issueUrl.append(gitHub);
                        issueUrl.append(user);
                        issueUrl.append("/");
                        issueUrl.append(repo);
                        issueUrl.append("/issues/");
                        issueUrl.append(issueNumber);
                        issue.setIssueUrl(issueUrl.toString());


                        // This project's own issues show only the number, e.g. "[12](...)"; other
                        // repositories prefix their name, e.g. "[lib 5](...)".
                        String linkText = (projectName.equals(repo)) ? "" : repo + " ";
                        expandedToken = "[" + linkText + issueNumber + "](" + issueUrl.toString() + ")";
                        issue.setIssueLink(expandedToken);
                        // Replaces every occurrence of the token in the comment, but none that is part of a
                        // longer reference, such as "#30" or "user/repo#3" for "#3".
                        expandedComment = expandedComment.replaceAll("(?<![\\w.-])" + Pattern.quote(token) + "(?!\\d)",
                                Matcher.quoteReplacement(expandedToken));

                        // Only the token immediately before counts: "fixes #3" is collected,
                        // "fixes bug #3" is not, and a reference as the first token never is.
                        if (i > 0 && isFixWord(tokenList.get(i - 1)) && projectName.equals(repo)) {
                            // assumption is that an issue reference from another project is never part of the "change log"
                            fixes.add(issue);
                        }

                    } catch (Exception e) {
                        // log and ignore invalid url or issue number
                        errors.add("Unable to parse probable issue reference '" + token + "' in "
                                + projectName);

                    }
                }
            }
        }
        return expandedComment;
    }

    private boolean isFixWord(String token) {
        // Compares the whole lowercased token, so "Closes" matches but "closes:" does not.
        return expansionWords.contains(token.toLowerCase());
    }

    @Override
    public List<String> getErrors() {
        // Builds a new list on each call; changing it leaves both delegates' error lists
        // untouched.
        ArrayList<String> combinedErrors = new ArrayList<>(errors);
        combinedErrors.addAll(verificationDelegate.getErrors());
        return combinedErrors;
    }


    /**
     * Buffer length at the start of the report row being built, so fill can measure how far into
     * that row the text has reached.
     */
    private int completedLines;

    /**
     * Prints a fixed-width table of each project's previous, current, new, updated and final
     * versions. A name is marked "*" when a new version is set, or "**" when only an updated
     * version is set.
     */
    public void report() {
        System.out.println("\n\n =========================== report =========================\n");
        StringBuilder buf = new StringBuilder();
        completedLines = 0;
        buf.append("project");
        fill(buf, 1);
        buf.append("previous");
        fill(buf, 2);
        buf.append("current");
        fill(buf, 3);
        buf.append("new");
        fill(buf, 4);
        buf.append("updated");
        fill(buf, 5);
        buf.append("final");
        fill(buf, 6);
        buf.append("\n");
        completedLines = buf.length();
        for (ProjectRecord project : getProjects().values()) {
            String suffix = "";
            if (project.hasNewVersion()) {
                suffix = "*";

            } else if (project.hasUpdatedVersion()) {
                suffix = "**";
            }

            buf.append(project.getName());
            buf.append(suffix);
            fill(buf, 1);
            buf.append(project.getPreviousVersion()
                    .get());
            fill(buf, 2);
            buf.append(project.getCurrentVersion()
                    .get());
            fill(buf, 3);
            buf.append(project.getNewVersion()
                    .get());
            fill(buf, 4);
            buf.append(project.getUpdatedVersion()
                    .get());
            fill(buf, 5);
            buf.append(project.finalVersion()
                    .get());
            fill(buf, 6);
            buf.append("\n");
            completedLines = buf.length();
        }

        buf.append("\n\n '*' version has been specified by 'NEW_VERSION' property of version.properties'. \n"
                + "** has been updated because it has a dependency which has changed version\n");
        System.out.println(buf.toString());
        System.out.println("\n\n ========================= report end ========================\n");
    }

    /**
     * Pads the current row with spaces up to the start of column colIndex. In the header,
     * "project" ends at position 7, so 13 spaces reach 20; "previous" then ends at 28, and 8
     * spaces reach 36. The text must end before the column start: a name plus suffix of 20 or more
     * characters throws.
     */
    private void fill(StringBuilder buf, int colIndex) {
        int[] columns = {0, 20, 36, 48, 60, 72, 84};
        int fillCount = columns[colIndex] - (buf.length() - completedLines);
        if (fillCount <= 0) {
            throw new RuntimeException("Reports column " + colIndex + " needs to be wider");
        }
        buf.append(StringUtils.repeat(" ", fillCount));
    }


    /**
     * To enable project relationship to be established
     */
    public void addCompileDependency(String projectName, Dependency dependency) {
        // The link is stored on the dependency's side. When project "app" compiles against "core",
        // core gains app as a compile dependant, so a change to core reaches app in processChange.
        // A dependency whose name matches no project record is ignored.
        ProjectRecord d = projects.get(dependency.getName());
        if (d != null) {
            d.addCompileDependant(projects.get(projectName));
        }
    }

    /**
     * To enable project relationship to be established
     */
    public void addTestCompileDependency(String projectName, Dependency dependency) {
        // Same as addCompileDependency, but the dependant is told of changes through the test
        // compile rule, which does not pass the change further.
        ProjectRecord d = projects.get(dependency.getName());
        if (d != null) {
            d.addTestCompileDependant(projects.get(projectName));
        }
    }

    public VerificationTaskDelegate getVerificationDelegate() {
        return verificationDelegate;
    }
}
