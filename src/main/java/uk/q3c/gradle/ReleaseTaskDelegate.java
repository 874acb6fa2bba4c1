/*
 * Runs a release across every recorded project: verification first, then the version files are
 * finalised and committed, after which each repository is switched to master, develop is merged in
 * fast-forward only, and the projects whose version changed are tagged and have master and tags
 * pushed to origin. The project map is shared with the verification delegate through
 * configureFrom, so both read and update the same records. Steps run in a fixed order, and each
 * step loops over all projects before the next one starts.
 */
package uk.q3c.gradle;

import uk.q3c.git.GitHandler;

public class ReleaseTaskDelegate extends TaskDelegateBase {

    private VerificationTaskDelegate verificationTaskDelegate;

    public ReleaseTaskDelegate(VerificationTaskDelegate verificationTaskDelegate, GitHandler gitHandler) {
        super(gitHandler);
        this.verificationTaskDelegate = verificationTaskDelegate;
    }

    @Override
    public void execute() {

        prepWithoutRepos();

        System.out.println("Switching to master");
        // Verification requires each project to be on develop, so the release commits made in
        // prepWithoutRepos land on develop; switching to master before merging is what brings them
        // across.
        switchToMaster();
        System.out.println("Merging develop into master");
        // A fast-forward-only merge succeeds only where master has no commits that develop lacks.
        mergeToMaster();

        System.out.println("Tagging");
        tagIt();
        System.out.println("Pushing master to origin");
        pushMasterToOrigin();
        System.out.println("Pushing tags to origin");
        pushTagsToOrigin();
    }



    public void prepWithoutRepos() {

        // check before touching anything
        verificationTaskDelegate.configureFrom(this);
        // Throws GradleException when any check fails, so nothing below runs and no file or branch
        // is changed.
        verificationTaskDelegate.execute();

        System.out.println("Starting Release Process");

        System.out.println("Preparing project records");
        projects.forEach((k, v) -> v.collectVersionProperties());

        System.out.println("finalising version.properties");
        finaliseReleasePropertiesFiles();

    }

    private void tagIt() {
        getProjects().values()
                     .forEach(p -> {
                         // Only projects whose version changed in this release are tagged or pushed.
                         // moveToNewRelease has already made the old current version the previous one,
                         // so those are the projects whose current and previous versions differ. Every
                         // project is still switched to master and merged.
                         if (!p.getCurrentVersion().equals(p.getPreviousVersion()))
                         {
                             gitHandler.tag(p.getDir(), p.getCurrentVersion()
                                                         .get());
                             System.out.println(p.getName() + " tagged with " + p.getCurrentVersion());
                         }
                     });
    }

    private void switchToMaster() {
        getProjects().values()
                     .forEach(p -> {
                         gitHandler.checkout(p.getDir(), "master");
                         System.out.println(p.getName() + " switched to master");
                     });
    }

    private void pushMasterToOrigin() {
        getProjects().values()
                     .forEach(p -> {
                         // Uses the same changed-version test as tagIt, through Version.equals,
                         // which compares the rendered strings, so two empty versions count as
                         // unchanged.
                         if (!p.getCurrentVersion().equals(p.getPreviousVersion()))
                         {
                             gitHandler.push(p.getDir(), "master");
                             System.out.println(p.getName() + " master branch pushed to origin");
                         }

                     });
    }

    private void pushTagsToOrigin() {
        getProjects().values()
                     .forEach(p -> {
                         if (!p.getCurrentVersion().equals(p.getPreviousVersion()))
                         {
                             gitHandler.pushTags(p.getDir(), "master");
                             System.out.println(p.getName() + " tag(s) pushed");
                         }

                     });
    }


    /**
     * <ol> <li>set the current version to the new version</li> <li>set the new version, the updated version, hash etc to null</li> </ol>
     */
    private void finaliseReleasePropertiesFiles() {
        getProjects().values()
                     .forEach(p -> {
                         p.moveToNewRelease();
                         p.storeProperties();
                         // Every project gets a release commit, changed or not; the message uses
                         // the current version as it stands after moveToNewRelease.
                         gitHandler.commit(p.getDir(), "Released at version " + p.getCurrentVersion());
                     });
    }

    public void mergeToMaster() {
        getProjects().values()
                .forEach(p -> {
                    gitHandler.mergeBranch_FastForwardOnly(p.getDir(), "develop");
                    System.out.println(p.getName() + " develop branch merged into master branch");
                });
    }


}
