package uk.q3c.gradle;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.gradle.api.logging.Logger;

/**
 * Carries out the work of a {@link DelegatedTask}, using the data of every project in the build.
 */
public interface TaskDelegate {

    void execute();

    String getMasterProjectName();

    void setMasterProjectName(String masterProjectName);

    File getMasterProjectDir();

    Set<String> getProjectNames();

    void addProject(String projectName, File projectDir, String groupId);

    void addProjectDescription(String projectName, String description);

    Logger getLog();

    void setLog(Logger log);

    boolean isDryRun();

    /**
     * Problems found during execute collect here rather than being thrown. An unparseable issue
     * reference, for example, appears as one message.
     */
    List<String> getErrors();

    String getProjectDescription(String project);

    Map<String, ProjectRecord> getProjects();

    void configureFrom(TaskDelegate otherDelegate);

    File getProjectDir(String project);
}
