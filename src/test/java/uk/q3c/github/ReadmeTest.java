/*
 * Checks that Readme reorders an existing README so that the project's own section comes first,
 * followed by a regenerated download section and then the remaining sections.
 */
package uk.q3c.github;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.gradle.api.logging.Logging;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.q3c.gradle.ProjectRecord;
import uk.q3c.gradle.Version;

public class ReadmeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void projectSectionThenNewDownloadSectionThenTheOthers() throws Exception {
        ProjectRecord project = new ProjectRecord(null);
        project.setName("core");
        project.setDir(tmp.getRoot());
        project.setLog(Logging.getLogger(ReadmeTest.class));
        project.setCurrentVersion(new Version("1.2.3"));
        File file = new File(tmp.getRoot(), Readme.filename);
        // The project is named "core" and its heading is "# Core", while the download heading is
        // written "#  download". The expected result shows that both headings are still found.
        FileUtils.writeStringToFile(file, "# Licence \nApache\n#  download\nold\n# Core\n## Use\ntext\n", StandardCharsets.UTF_8);

        new Readme(project).execute();

        String readme = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // The pattern keeps only lines that start with one or two '#' followed by a character
        // other than '#', which means level 1 and level 2 headings.
        List<String> headings = Arrays.stream(readme.split("\n"))
                                      .filter(line -> line.matches("#{1,2}[^#].*"))
                                      .collect(Collectors.toList());
        assertEquals(Arrays.asList("# Core", "## Use", "#Download", "##Gradle", "##Maven", "##Direct", "# Licence "), headings);
        // The old download text "old" must not survive the rewrite.
        assertEquals(-1, readme.indexOf("old"));
    }
}
