package uk.q3c.gradle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.StoredConfig;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;

import github.GitHubStub;

/**
 * A sample build for the job tests: root "demo" with subprojects "core" and "app" (app has a compile dependency on
 * core), each the work tree of its own git repository with a bare origin, master committed and develop checked out.
 * {@link Q3CPlugin} is applied to the root.
 */
public class SampleBuild {

    public final File dir;
    public final Project root;
    public final Project core;
    public final Project app;

    public SampleBuild(File dir, File origins) throws Exception {
        this.dir = dir;
        // The root repository is committed before the subproject folders exist, so its commits
        // hold only its own files.
        repo(dir, "1.0.0", origins);
        repo(new File(dir, "core"), "1.2.3", origins);
        repo(new File(dir, "app"), "0.5.0", origins);
        root = ProjectBuilder.builder()
                             .withName("demo")
                             .withProjectDir(dir)
                             .build();
        root.setDescription("Demo root project");
        root.getPluginManager()
            .apply("java");
        core = child("core", "Core library");
        app = child("app", "Application");
        // The "compile" configuration comes from the java plugin, which child applies first.
        app.getDependencies()
           .add("compile", app.getDependencies()
                              .project(Collections.singletonMap("path", ":core")));
        root.getPluginManager()
            .apply(Q3CPlugin.class);
    }

    /**
     * Starts the GitHub stand-in and points the GitHub client at it through {@code <home>/.github}
     */
    public static GitHubStub startGitHub(File home) throws IOException {
        GitHubStub stub = new GitHubStub(0);
        FileUtils.writeStringToFile(new File(home, ".github"), "endpoint=http://127.0.0.1:" + stub.getPort() + "\noauth=test\n",
                StandardCharsets.UTF_8);
        // This sets user.home for the whole JVM and is not restored, so every later GitHub client
        // in the same run reads this home.
        System.setProperty("user.home", home.getAbsolutePath());
        return stub;
    }

    private Project child(String name, String description) {
        Project project = ProjectBuilder.builder()
                                        .withName(name)
                                        .withProjectDir(new File(dir, name))
                                        .withParent(root)
                                        .build();
        project.getPluginManager()
               .apply("java");
        project.setDescription(description);
        project.setGroup("uk.q3c.demo");
        return project;
    }

    private void repo(File projectDir, String currentVersion, File origins) throws Exception {
        initRepo(projectDir, new File(origins, projectDir.getName() + ".git"));
        // Master starts with only CURRENT_VERSION set, so no project has a new version yet.
        commit(projectDir, "version.properties", "CURRENT_VERSION=" + currentVersion + "\n", "initial");
        commit(projectDir, "Version Description.md", "Notes for " + projectDir.getName() + "\n", "version description");
        try (Git git = Git.open(projectDir)) {
            // Develop starts at master's tip and is left checked out, so the tests' commits land
            // on develop.
            git.checkout()
               .setCreateBranch(true)
               .setName("develop")
               .call();
        }
    }

    /**
     * An empty repository on master, with a new bare repository as its origin
     */
    public static void initRepo(File projectDir, File origin) throws Exception {
        // A bare origin accepts pushes to any branch, since it has no work tree.
        Git.init()
           .setBare(true)
           .setDirectory(origin)
           .call()
           .close();
        // setInitialBranch fixes the name at master, whatever default branch the user's git config
        // gives.
        try (Git git = Git.init()
                          .setInitialBranch("master")
                          .setDirectory(projectDir)
                          .call()) {
            StoredConfig config = git.getRepository()
                                     .getConfig();
            // Only the URL is set. Pushes name their own refspecs, so no fetch refspec is needed.
            config.setString("remote", "origin", "url", origin.getAbsolutePath());
            config.save();
        }
    }

    /**
     * Writes the file (null deletes it) and commits that change on the branch checked out
     */
    public static void commit(File projectDir, String fileName, String content, String message) throws Exception {
        File file = new File(projectDir, fileName);
        try (Git git = Git.open(projectDir)) {
            // A null content removes the file from both the index and the work tree.
            if (content == null) {
                git.rm()
                   .addFilepattern(fileName)
                   .call();
            } else {
                FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
                git.add()
                   .addFilepattern(fileName)
                   .call();
            }
            git.commit()
               .setMessage(message)
               .call();
        }
    }
}
