/*
 * Holds one project's release state. This covers its version values and version-description
 * hashes, kept as strings in a Properties object backed by version.properties in the project
 * directory. It also holds the git commit comments, the comments caused by dependency version
 * changes, and the lists of projects depending on it. Directory, name and logger must be set
 * before prepare loads the file and collects comments, because loading and finalVersion both write
 * to the logger. processChange then pushes a changed version down the dependant lists, and
 * storeProperties writes the values back. The final version is the first non-empty of updated,
 * new, current and previous.
 */
package uk.q3c.gradle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.gradle.api.GradleException;
import org.gradle.api.logging.Logger;

import uk.q3c.git.GitHandler;

/**
 * A {@link ProjectRecord} records various information about the project, so that it can be tracked and when appropriate
 * generate the necessary information.
 */
public class ProjectRecord {

    /**
     * Comments from git commits on the develop branch
     */

    private Set<String> commitComments;

    /**
     * Records added through addCompileDependant; each is notified from processChange when this
     * record's version changes.
     */
    private List<ProjectRecord> compileDependants;

    private File dir;

    /**
     * Problems found while collecting comments; getErrors returns this same list, not a copy.
     */
    private List<String> errors;

    private GitHandler gitHandler;

    private String groupId;

    private Logger log;

    /**
     * The associated (sub)project's name
     */
    private String name;

    private String projectDescription;
    /**
     * project's that have a test compile dependency on {@code this}
     */
    private List<ProjectRecord> testCompileDependants;

    /**
     * comments arising from changes to the versions of dependencies
     */
    private Set<String> versionUpdateComments;

    /**
     * Keys are PropKey names; setProperties ensures every key is present, as an empty string when
     * absent.
     */
    private Properties properties;

    public ProjectRecord(GitHandler gitHandler) {
        super();
        this.gitHandler = gitHandler;
        setProperties(new Properties());
        compileDependants = new ArrayList<>();
        testCompileDependants = new ArrayList<>();
        // Linked hash sets keep comments in the order added and drop exact repeats.
        commitComments = new LinkedHashSet<>();
        versionUpdateComments = new LinkedHashSet<>();
        errors = new ArrayList<>();
    }

    /**
     * Keys for items in version.properties Do not change any of these - or existing saved version.properties become
     * invalid
     */
    public enum PropKey {
        /**
         * The enum names are the literal keys in version.properties, so renaming a constant
         * changes the stored key.
         */
        UPDATED_VERSION, NEW_VERSION, CURRENT_VERSION, PREVIOUS_VERSION, NEW_DESCRIPTION_HASH, CURRENT_DESCRIPTION_HASH, PREVIOUS_DESCRIPTION_HASH
    }

    /**
     * The names of the different files related to releases
     */
    public enum FileName {
        /**
         * Each name is resolved against the project directory by the file accessors below.
         */
        VERSION_PROPERTIES("version.properties"), RELEASE_NOTES("Release Notes.md"), VERSION_DESCRIPTION("Version Description.md");

        private String fileName;

        private FileName(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }
    }


    public List<String> getErrors() {
        return errors;
    }

    public String getNewVersionDescriptionHash() {
        return propValue(PropKey.NEW_DESCRIPTION_HASH);
    }

    public void setNewVersionDescriptionHash(String newVersionDescriptionHash) {
        setPropValue(PropKey.NEW_DESCRIPTION_HASH, newVersionDescriptionHash);
    }

    private String propValue(PropKey propKey) {
        return properties.getProperty(propKey.name());
    }

    /**
     * Builds a new Version from the stored string on every call. Changing the returned object
     * alters nothing until it is passed to a setter, which is why the dependency handlers call
     * setUpdatedVersion.
     */
    private Version getVersion(PropKey propKey) {
        return new Version(properties.getProperty(propKey.name()));
    }

    private void setPropValue(PropKey propKey, String value) {
        properties.setProperty(propKey.name(), value);
    }

    private void setPropValue(PropKey propKey, Version version) {
        // Stores the string from version.get(), not the Version object.
        properties.setProperty(propKey.name(), version.get());
    }

    public String getCurrentVersionDescriptionHash() {
        return propValue(PropKey.CURRENT_DESCRIPTION_HASH);
    }

    public void setCurrentVersionDescriptionHash(String currentVersionDescriptionHash) {
        setPropValue(PropKey.CURRENT_DESCRIPTION_HASH, currentVersionDescriptionHash);
    }

    public String getPreviousVersionDescriptionHash() {
        return propValue(PropKey.PREVIOUS_DESCRIPTION_HASH);
    }

    public void setPreviousVersionDescriptionHash(String previousVersionDescriptionHash) {
        setPropValue(PropKey.PREVIOUS_DESCRIPTION_HASH, previousVersionDescriptionHash);
    }

    public Version getUpdatedVersion() {
        return getVersion(PropKey.UPDATED_VERSION);
    }

    public void setUpdatedVersion(Version updatedVersion) {
        setPropValue(PropKey.UPDATED_VERSION, updatedVersion);
    }

    public boolean hasChangedVersion() {
        // Compares finalVersion with the current version using Version.equals.
        return !(finalVersion().equals(getCurrentVersion()));
    }

    public String getProjectDescription() {
        return projectDescription;
    }

    public void setProjectDescription(String projectDescription) {
        this.projectDescription = projectDescription;
    }

    public Set<String> getCommitComments() {
        return commitComments;
    }

    public Set<String> getVersionUpdateComments() {
        return versionUpdateComments;
    }


    /**
     * Returns a new set with commit comments first and then update comments; a text present in
     * both appears once.
     */
    public Set<String> getVersionComments(String project) {
        LinkedHashSet<String> comments = new LinkedHashSet<>(commitComments);
        comments.addAll(versionUpdateComments);
        return comments;
    }


    public void prepare() {
        // Properties must load first: retrieveCommitComments checks the new version read from
        // them.
        collectVersionProperties();
        retrieveCommitComments();
    }

    public void collectVersionProperties() {
        Properties versionProps = loadProperties();
        setProperties(versionProps);
    }

    /**
     * Loads into the Properties object already held, so keys missing from the file keep their
     * existing values. A missing or unreadable file throws a GradleException.
     */
    protected Properties loadProperties() {
        File file = new File(getDir(), FileName.VERSION_PROPERTIES.fileName);
        try (FileInputStream in = new FileInputStream(file)) {
            log.debug(getName() + " loading properties from " + file.getAbsolutePath());
            properties.load(in);
        } catch (IOException e) {
            throw new GradleException("Unable to load " + file.getAbsolutePath(), e);
        }
        return properties;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    protected void setProperties(Properties properties) {
        this.properties = properties;
        for (PropKey propKey : PropKey.values()) {
            // Fills every absent key with an empty string, so later lookups of any PropKey never
            // return null.
            if (properties.get(propKey.name()) == null) {
                properties.setProperty(propKey.name(), "");
            }
        }
    }


    public Version getNewVersion() {
        return getVersion(PropKey.NEW_VERSION);
    }

    public void setNewVersion(Version newVersion) {
        setPropValue(PropKey.NEW_VERSION, newVersion);
    }

    public Version getCurrentVersion() {
        return getVersion(PropKey.CURRENT_VERSION);
    }

    public void setCurrentVersion(Version currentVersion) {
        setPropValue(PropKey.CURRENT_VERSION, currentVersion);
    }

    public Version getPreviousVersion() {
        return getVersion(PropKey.PREVIOUS_VERSION);

    }

    public void setPreviousVersion(Version previousVersion) {
        setPropValue(PropKey.PREVIOUS_VERSION, previousVersion);

    }


    /**
     * populates #commitComments from git. If there are any commit comments, a version number must have been set in
     * the version.properties 'new' field, otherwise an error is recorded
     */
    public void retrieveCommitComments() {
        Set<String> comments = gitHandler.extractCommitComments(getDir());


        // The error is recorded but the comments are still added, so the release notes can show
        // them.
        if (comments.size() > 0 && !hasNewVersion()) {
            errors.add(name + ": Commits have been made to the develop branch since last release, but"
                    + " no 'new' version has been entered in "
                    + FileName.VERSION_PROPERTIES.getFileName());
        }
        // Adds to rather than replaces existing comments, so a repeat call accumulates and exact
        // repeats are dropped.
        commitComments.addAll(comments);
    }

    public boolean hasNewVersion() {
        return getNewVersion().isNotNullValue();
    }

    public void addCompileDependant(ProjectRecord dependant) {
        compileDependants.add(dependant);
    }

    public void addTestCompileDependant(ProjectRecord dependant) {
        testCompileDependants.add(dependant);
    }

    /**
     * If the version of {@code this} has changed, notifies all dependants
     */
    public void processChange() {
        // Only a record whose final version differs from its current version notifies its
        // dependants.
        if (hasChangedVersion()) {
            compileDependants.forEach(d -> d.compileDependencyChanged(this));
            testCompileDependants.forEach(d -> d.testCompileDependencyChanged(this));
        }
    }


    /**
     * Acts only when this record's own version has not changed and no updated version exists yet;
     * it then stores the current version after incrementPatchVersion as the updated version. It
     * does not notify this record's dependants. The comment is added in every case.
     */
    private void testCompileDependencyChanged(ProjectRecord dependency) {
        // if the test compile has changed, the corresponding change rule is the same as for the main compile,
        // i.e. increment the patch version

        //it is possible that other dependencies have changed before this, which would have caused an increment to the
        // patch version.

        if (!hasChangedVersion()) {
            if (getUpdatedVersion().isNullValue()) {
                Version updatedVersion = new Version(getCurrentVersion().get());
                updatedVersion.incrementPatchVersion();
                setUpdatedVersion(updatedVersion);
            }
        }
        versionUpdateComments.add("test compile dependency version changed to: " + dependency.getName() + ":" + dependency.finalVersion());
    }

    /**
     * The version of {@code this} has to change if ANY compile dependency is changed.
     *
     * @param dependency
     */
    private void compileDependencyChanged(ProjectRecord dependency) {
        // propagate through compile dependency changes
        if (!hasNewVersion()) {
            if (getUpdatedVersion().isNullValue()) {
                Version updatedVersion = new Version(getCurrentVersion().get());
                updatedVersion.incrementPatchVersion();
                setUpdatedVersion(updatedVersion);
            }
            compileDependants.forEach(d -> d.compileDependencyChanged(this));
            testCompileDependants.forEach(d -> d.testCompileDependencyChanged(this));
        }
        versionUpdateComments.add("compile dependency version changed to: " + dependency.getName() + ":" + dependency.finalVersion());
    }


    /**
     * Creates or updates the version.properties file and adds to git
     */
    public void storeProperties() {
        File versionFile = versionPropertiesFile();
        // The false flag overwrites the existing file rather than appending.
        try (FileOutputStream fw = new FileOutputStream(versionFile, false)) {
            properties.store(fw,
                    "written by automated build - only the new version should be amended by hand");
            gitHandler.addFileToGit(getDir(), versionFile.getName());

        } catch (IOException e) {
            throw new GradleException("Unable to write version file", e);
        }
    }

    private String newVersionDescriptionHash() {
        return propValue(PropKey.NEW_DESCRIPTION_HASH);
    }

    private String currentVersionDescriptionHash() {
        return propValue(PropKey.CURRENT_DESCRIPTION_HASH);
    }

    private String previousVersionDescriptionHash() {
        return propValue(PropKey.PREVIOUS_DESCRIPTION_HASH);
    }


    public File versionPropertiesFile() {
        return new File(getDir(), FileName.VERSION_PROPERTIES.getFileName());
    }

    private boolean hasPreviousVersionDescriptionHash() {
        return StringUtils.isNotEmpty(getPreviousVersionDescriptionHash());
    }

    private boolean hasCurrentVersionDescriptionHash() {
        return StringUtils.isNotEmpty(getCurrentVersionDescriptionHash());
    }

    private boolean hasNewVersionDescriptionHash() {
        return StringUtils.isNotEmpty(getNewVersionDescriptionHash());
    }


    public boolean hasPreviousVersion() {
        return getPreviousVersion().isNotNullValue();
    }

    public boolean hasCurrentVersion() {
        return getCurrentVersion().isNotNullValue();
    }

    public boolean hasUpdatedVersion() {
        return getUpdatedVersion().isNotNullValue();
    }


    public boolean hasCompileDependant(String projectName) {
        for (ProjectRecord compileDependant : compileDependants) {
            if (compileDependant.getName().equals(projectName)) {
                return true;
            }
        }
        return false;
    }


    public boolean hasTestCompileDependant(String projectName) {
        for (ProjectRecord testCompileDependant : testCompileDependants) {
            if (testCompileDependant.getName().equals(projectName)) {
                return true;
            }
        }
        return false;
    }

    public int numberOfCompileDependants() {
        return compileDependants.size();
    }


    public int numberOfTestCompileDependants() {
        return testCompileDependants.size();
    }

    public File releaseNotesFile() {
        return new File(getDir(), FileName.RELEASE_NOTES.getFileName());
    }

    public File versionDescriptionFile() {
        return new File(getDir(), FileName.VERSION_DESCRIPTION.getFileName());
    }


    public Logger getLog() {
        return log;
    }

    public void setLog(Logger log) {
        this.log = log;
    }

    /**
     * When a release has been done, need to set the currentVersion to match the final release version, and new and
     * updated versions to 'null'
     *
     * @return the new current version
     */
    public Version moveToNewRelease() {
        // The final version is captured first because finalVersion reads the new and updated
        // versions cleared below. Example: previous 1.0.0, current 1.1.0 and new 1.2.0 become
        // previous 1.1.0, current 1.2.0, new and updated empty.
        Version finalV = finalVersion();
        setPreviousVersion(getCurrentVersion());
        setCurrentVersion(finalV);
        setNewVersion(new Version(null));
        setUpdatedVersion(new Version(null));
        return getCurrentVersion();
    }

    public Version finalVersion() {
        log.debug("Composing final version");
        // Precedence is updated, then new, then current, then previous; if all four are empty, a
        // GradleException is thrown.
        if (getUpdatedVersion().isNotNullValue()) {
            return getUpdatedVersion();
        }
        if (getNewVersion().isNotNullValue()) {
            return getNewVersion();
        }
        if (getCurrentVersion().isNotNullValue()) {
            return getCurrentVersion();
        }
        if (getPreviousVersion().isNotNullValue()) {
            return getPreviousVersion();
        }

        throw new GradleException("Invalid versions in " + getName());
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
