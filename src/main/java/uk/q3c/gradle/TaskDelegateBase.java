/*
 * Holds the state shared by the task delegates: a map of project records keyed by project name, a
 * list of verification errors, the logger, the master project name and a dry-run flag. Subclasses
 * supply execute and read project data through the lookup helpers, which fetch a record by name
 * and return one of its fields. configureFrom lets one delegate adopt another's settings and the
 * very same project map, so records prepared by one are the records the other sees. Errors are
 * collected through check rather than thrown, leaving it to the subclass to decide when to fail.
 */
package uk.q3c.gradle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.logging.Logger;

import uk.q3c.git.GitHandler;

public abstract class TaskDelegateBase implements TaskDelegate {
    protected GitHandler gitHandler;
    /**
     * Collected messages in the form 'project: message'; never cleared here and never taken over
     * by configureFrom.
     */
    protected List<String> errors;
    protected Logger log;
    /**
     * Keyed by project name; an unknown name makes get return null, so the chained lookups below
     * throw NullPointerException.
     */
    protected Map<String, ProjectRecord> projects;
    protected String masterProjectName;
    private boolean dryRun;

    public TaskDelegateBase(GitHandler gitHandler) {
        this.gitHandler = gitHandler;
        errors = new ArrayList<>();
        projects = new HashMap<>();
    }

    @Override
    public String getMasterProjectName() {
        return masterProjectName;
    }

    @Override
    public void setMasterProjectName(String masterProjectName) {
        this.masterProjectName = masterProjectName;
    }

    @Override
    public File getMasterProjectDir() {
        return projects.get(masterProjectName)
                       .getDir();
    }

    @Override
    public Set<String> getProjectNames() {
        // Returns the map's live key view, not a copy, so it tracks later additions.
        return projects.keySet();
    }

    protected Version finalVersion(String project) {
        return projects.get(project)
                       .finalVersion();
    }

    public boolean versionHasChanged(String project) {
        return projects.get(project)
                       .hasChangedVersion();
    }

    @Override
    public void addProject(String projectName, File projectDir, String groupId) {
        // The record takes the logger held at this moment, so setLog must come before addProject
        // for records to log; a repeated project name replaces the earlier record.
        ProjectRecord pr = new ProjectRecord(gitHandler);
        pr.setLog(log);
        projects.put(projectName, pr);
        pr.setName(projectName);
        pr.setDir(projectDir);
        pr.setGroupId(groupId);
    }

    @Override
    public void addProjectDescription(String projectName, String description) {
        projects.get(projectName)
                .setProjectDescription(description);
    }

    /**
     * if true, one or more verifications have failed
     */
    public boolean hasErrors() {
        return errors.size() > 0;
    }

    public List<String> errors() {
        return errors;
    }

    protected void check(Project project, boolean valid, String msg) {
        check(project.getName(), valid, msg);
    }

    /**
     * Records a failure without stopping; for example check("core", false, "project description is
     * missing") adds "core: project description is missing".
     */
    protected void check(String projectName, boolean valid, String msg) {
        if (!valid)
        {
            errors.add(projectName + ": " + msg);
        }

    }

    @Override
    public Logger getLog() {
        return log;
    }

    @Override
    public void setLog(Logger log) {
        this.log = log;
    }

    @Override
    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    @Override
    public List<String> getErrors() {
        return errors;
    }

    @Override
    public String getProjectDescription(String project) {
        return projects.get(project)
                       .getProjectDescription();
    }

    @Override
    public Map<String, ProjectRecord> getProjects() {
        return projects;
    }

    @Override
    public void configureFrom(TaskDelegate otherDelegate) {
        this.log = otherDelegate.getLog();
        this.masterProjectName = otherDelegate.getMasterProjectName();
        // Shares the other delegate's map object rather than copying it, so record changes are
        // seen by both; errors and gitHandler are not taken over.
        this.projects = otherDelegate.getProjects();
        this.dryRun = otherDelegate.isDryRun();
    }

    @Override
    public File getProjectDir(String project) {
        return projects.get(project)
                       .getDir();
    }

    public boolean hasUpdatedVersion(String project) {
        // Tests only for a null reference, so a Version object whose isNullValue is true still
        // counts as present; the other has* helpers work the same way.
        return updatedVersion(project) != null;
    }

    protected Version updatedVersion(String project) {
        return projects.get(project)
                       .getUpdatedVersion();
    }

    public boolean hasCurrentVersion(String project) {
        return currentVersion(project) != null;
    }

    protected Version currentVersion(String project) {
        return projects.get(project)
                       .getCurrentVersion();
    }

    public boolean hasNewVersion(String project) {
        return newVersion(project) != null;
    }

    protected Version newVersion(String project) {
        return projects.get(project)
                       .getNewVersion();
    }

    public boolean hasPreviousVersion(String project) {
        return previousVersion(project) != null;
    }

    protected Version previousVersion(String project) {
        return projects.get(project)
                       .getPreviousVersion();
    }

    protected boolean hasNewVersionDescriptionHash(String project) {
        return newVersionDescriptionHash(project) != null;
    }

    protected String newVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getNewVersionDescriptionHash();
    }

    protected boolean hasCurrentVersionDescriptionHash(String project) {
        return currentVersionDescriptionHash(project) != null;
    }

    protected String currentVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getCurrentVersionDescriptionHash();
    }

    protected boolean hasPreviousVersionDescriptionHash(String project) {
        return previousVersionDescriptionHash(project) != null;
    }

    protected String previousVersionDescriptionHash(String project) {
        return projects.get(project)
                       .getPreviousVersionDescriptionHash();
    }

    public ProjectRecord getProject(String projectName) {
        return projects.get(projectName);
    }

}
