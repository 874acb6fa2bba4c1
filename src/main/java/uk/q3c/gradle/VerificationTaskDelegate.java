/*
 * Checks that every recorded project is ready for release: committed, described, in a Git
 * repository, on develop, with version description and properties files, and carrying a new or
 * updated version where develop is ahead of master. Most checks add messages through check instead
 * of throwing, so one run reports every problem; execute then prints the list and fails the build
 * with a single GradleException. Failures reading Git status or an unreadable properties file
 * throw at once instead.
 */
package uk.q3c.gradle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.gradle.api.GradleException;

import uk.q3c.git.GitHandler;

public class VerificationTaskDelegate extends TaskDelegateBase {


    public VerificationTaskDelegate(GitHandler gitHandler) {
        super(gitHandler);
    }

    @Override
    public void execute() {

        verifyChangesCommitted();
        verifyProjectDescriptions();
        verifyRepos();
        verifyCurrentGitBranch();
        verifyVersionDescription();
        verifyVersionProperties();
        verifyDevelopAheadHasNewVersion();

        if (getErrors().size() > 0)
        {
            System.out.println("=========== Verification errors ===========");
            getErrors().forEach(e -> System.out.println(e));
            throw new GradleException("See the preceding list of verification errors");
        }


    }

    private void verifyDevelopAheadHasNewVersion() {
        projects.forEach((k,v) -> verifyDevelopAheadHasNewVersion(v));
        System.out.println("Verified develop branches with commits has a corresponding version change");
    }

    private void verifyDevelopAheadHasNewVersion(ProjectRecord projectRecord) {
        // Only projects whose develop branch is ahead of master need a revised version; the others
        // pass without the file being read.
        boolean developAhead = gitHandler.developIsAheadOfMaster(projectRecord.getDir());
        if(developAhead){
            Properties props = new Properties();
            File file = new File(projectRecord.getDir(), ProjectRecord.FileName.VERSION_PROPERTIES.getFileName());
            // Reads the file directly rather than through the record. verifyVersionProperties only
            // records a missing file, so if develop is ahead and the file is absent,
            // FileInputStream throws and the whole task stops with GradleException.
            try (FileInputStream in = new FileInputStream(file)) {
                props.load(in);
                String newVersion = props.getProperty(ProjectRecord.PropKey.NEW_VERSION.name());
                String updatedVersion =
                        props.getProperty(ProjectRecord.PropKey.UPDATED_VERSION.name());
                // Either key with a non-empty value is enough; for example an empty NEW_VERSION
                // with UPDATED_VERSION=1.2.4 passes, while both empty or absent fails.
                boolean hasARevisedVersion =
                        StringUtils.isNotEmpty(newVersion) || StringUtils.isNotEmpty(updatedVersion);
                check(projectRecord.getName(), hasARevisedVersion, "Has develop commits ahead of master, so must therefore have a new version number");
            } catch (IOException e) {
                throw new GradleException("Unable to check commits", e);
            }
        }
    }

    private void verifyVersionDescription() {
        getProjectNames().forEach(p -> checkVersionDescription(p, getProjectDir(p)));
        System.out.println("Version descriptions exist");
    }

    private void checkVersionDescription(String projectName, File projectDir) {
        String filename = ProjectRecord.FileName.VERSION_DESCRIPTION.getFileName();
        File pd = new File(projectDir, filename);
        check(projectName, pd.exists(), "version description should be present at: " + pd.getAbsolutePath());
        log.debug(projectName + "  Version description checked");
    }

    private void verifyVersionProperties() {
        getProjectNames().forEach(p -> checkVersionProperties(p, getProjectDir(p)));
        System.out.println("Version properties exist");
    }

    private void checkVersionProperties(String projectName, File projectDir) {
        String filename = ProjectRecord.FileName.VERSION_PROPERTIES.getFileName();
        File pd = new File(projectDir, filename);
        check(projectName, pd.exists(), "version properties should be present at: " + pd.getAbsolutePath());
        log.debug(projectName + "  Version properties checked");
    }

    private void verifyCurrentGitBranch() {
        getProjectNames().forEach(p -> onDevelopBranch(p, getProjectDir(p)));
        System.out.println("Current Git branch checked");
    }

    public void onDevelopBranch(String projectName, File projectDir) {
        log.debug(projectName + ": check it is on develop branch");
        String branch = gitHandler.currentBranch(projectDir);
        // A null branch always fails, with its own message, so equals is never called on null.
        if (branch == null)
        {
            check(projectName, branch != null, "Git is reporting that no branch is selected");
        } else
        {
            // The match is exact and case-sensitive: a branch named 'Develop' or 'feature/x'
            // fails.
            check(projectName, branch.equals("develop"), "must be on 'develop' branch before starting release process, but is on " + branch);
        }

    }

    private void verifyRepos() {
        getProjectNames().forEach(p -> hasRepo(p, getProjectDir(p)));
        System.out.println("Project repositories checked");
    }

    private void hasRepo(String projectName, File projectDir) {
        log.debug(projectName + ": check the project is in a Git repository");
        boolean isRepo = gitHandler.isRepo(projectDir);
        check(projectName, isRepo, "Git repo is empty (nothing has been committed), or does not exist, for " + projectName);
    }

    public void verifyProjectDescriptions() {
        projects.forEach((k, v) -> projectDescriptionExists(v));
        System.out.println("Project descriptions checked");
    }

    public void projectDescriptionExists(ProjectRecord projectRecord) {
        log.debug(projectRecord.getDir()
                               .getAbsolutePath() + ": check the project has a description");
        String d = projectRecord.getProjectDescription();
        // Null fails as missing; non-null text shorter than five characters fails as too short, so
        // "core" fails and "Tools" passes.
        check(projectRecord.getName(), d != null, "project description is missing");
        if (d != null)
        {
            check(projectRecord.getName(), d.length() >= 5, "project description is too short to be meaningful");
        }
    }

    private void verifyChangesCommitted() {
        projects.forEach((k, v) -> checkCommitted(v));
        System.out.println("Git commit status checked");
    }

    private void checkCommitted(ProjectRecord projectRecord) {
        // Uses its own GitHandler instance rather than the injected gitHandler field.
        GitHandler gitHandler = new GitHandler();
        try {
            boolean uncommittedChanges = gitHandler.hasUncommittedChanges(projectRecord.getDir());
            check(projectRecord.getName(), !uncommittedChanges, " has uncommitted changes.  You will need to commit them before release");
        } catch (Exception e) {
            throw new GradleException("Failed to read commit status for project: " + projectRecord.getName(), e);
        }

    }


    private void versionFileCheck(String project) {
        ProjectRecord pr = projects.get(project);
        File f = pr.versionPropertiesFile();
        check(project, f.exists(), "File is missing: " + f.getAbsolutePath());
        System.out.println("Existence of version properties files checked");
    }

}
