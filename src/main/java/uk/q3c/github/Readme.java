/*
 * Regenerates a project's README.md. It reads the file's lines and splits them into sections at
 * each level-1 heading. It then replaces or adds a Download section holding Gradle, Maven and
 * direct-download snippets built from the project's group, name and final version. Finally it
 * rewrites the file with the project-named section first, Download second and the rest in their
 * parsed order. The steps share the content list and the sections map, so they must run in the
 * order execute uses.
 */
package uk.q3c.github;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import uk.q3c.gradle.ProjectRecord;

/**
 * Facilitates some update operations on a README.md file
 * <p>
 * Sections are delimited by level 1 markdown headings ('#'). Headings of a lower level are kept as part of the content of the
 * section they appear in.
 *
 */
public class Readme {

    public static final String filename = "README.md";
    private final String bintrayNotifyTemplate = "<a href='https://bintray.com/sampleuser/maven/?????/view?source=watch' alt='Get automatic notifications about new \"?????\" versions'><img src='https://www.bintray.com/docs/images/bintray_badge_color.png'></a>";
    private final String directDownloadTemplate = "[ ![Download](https://api.bintray.com/packages/sampleuser/maven/?????/images/download.svg) ](https://bintray.com/sampleuser/maven/?????/_latestVersion)";
    private final File file;
    private final ProjectRecord project;
    private List<String> content;
    /**
     * Index of the next line to examine, shared by parseHeadings and extractSectionFrom.
     */
    private int parseLineCount;
    /**
     * Note a LinkedHashMap to maintain the order the sections appear on parsing
     */
    private LinkedHashMap<String, List<String>> sections;

    public Readme(ProjectRecord project) {
        this.project = project;
        file = new File(project.getDir(), filename);

    }

    public String getFilename() {
        return filename;
    }

    public Map<String, List<String>> getSections() {
        return sections;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }

    public void execute() throws IOException {
        loadFile();
        parseHeadings();
        buildDownloadSection();
        assembleContent();

        saveFile();

    }

    public void loadFile() throws IOException {

        // A missing file yields an empty list, so the rewrite produces only a placeholder project
        // heading and the Download section.
        if (file.exists()) {
            content = FileUtils.readLines(file);
        } else {
            content = new ArrayList<>();
        }
    }

    public void saveFile() throws IOException {
        FileUtils.writeLines(file, content);
    }

    public void parseHeadings() {
        // Lines before the first level-1 heading belong to no section, so they are not kept in
        // sections.
        parseLineCount = 0;
        sections = new LinkedHashMap<>();
        while (parseLineCount < content.size()) {
            String line = content.get(parseLineCount);
            // For example, with lines "#A", "x", "#B", extracting A stops at index 2; the
            // backtrack and the increment leave the counter at 2, so B is read next.
            if (headingLevel(line) == 1) {
                extractSectionFrom(line);
                // backtrack so that the line containing the next heading is processed
                parseLineCount--;
            }
            parseLineCount++;
        }
    }

    /**
     * Counts leading '#' characters: "## Gradle" gives 2, "#Download" gives 1, a plain or empty
     * line gives 0, and a line of only '#' gives its length.
     */
    public int headingLevel(String line) {
        if (line.isEmpty()) {
            return 0;
        }
        if (line.charAt(0) != '#') {
            return 0;
        }
        int level = 0;
        while (level < line.length()) {
            if (line.charAt(level) != '#') {
                return level;
            }
            level++;
        }
        return level;
    }

    private void extractSectionFrom(String line) {
        String heading = headingOf(line);
        List<String> body = new ArrayList<>();
        body.add(line);
        parseLineCount++;
        // Stops on the next level-1 heading without consuming it, so lower-level headings stay in
        // the body.
        while (parseLineCount < content.size() && headingLevel(content.get(parseLineCount)) != 1) {
            body.add(content.get(parseLineCount));
            parseLineCount++;
        }
        // Keys are lower-cased; a repeated heading replaces the earlier body but keeps the earlier
        // position in the map.
        sections.put(heading.toLowerCase(), body);
    }

    /**
     * Strips the leading '#' characters and the spaces around the text, so "# Download" gives "Download".
     */
    public String headingOf(String line) {
        int c = 0;
        while (c < line.length() && line.charAt(c) == '#') {
            c++;
        }
        return line.substring(c).trim();
    }

    /**
     * Any parsed Download section is discarded and replaced by freshly generated lines, keyed
     * "download" so that assembleContent finds it.
     */
    public void buildDownloadSection() {
        List<String> lines = new ArrayList<>();
        lines.add("#Download");
        lines.add(bintrayNotifyTemplate.replace("?????", project.getName()));
        lines.addAll(gradleDownload());
        lines.addAll(mavenDownload());
        lines.addAll(directDownload());
        // Covers a call made before parseHeadings.
        if (sections == null) {
            sections = new LinkedHashMap<>();
        }
        sections.put("Download".toLowerCase(), lines);

    }

    public List<String> gradleDownload() {
        List<String> lines = new ArrayList<>();
        lines.add("##Gradle");
        lines.add("");
        lines.add("```");
        lines.add("repositories {");
        lines.add("\tjcenter()");
        lines.add("}");
        lines.add("```");
        lines.add("");
        lines.add("```");
        lines.add(gradleDownloadCall());
        lines.add("```");

        return lines;
    }

    public String gradleDownloadCall() {
        // With group "g", name "p" and final version "1.0" this gives 'g:p:1.0', quotes included.
        return "'" + project.getGroupId() + ":" + project.getName() + ":" + project.finalVersion() + "'";
    }

    public List<String> mavenDownload() {
        List<String> lines = new ArrayList<>();
        lines.add("##Maven");
        lines.add("");
        lines.add("```");
        lines.add("<repository>");
        lines.add("\t<id>jcenter</id>");
        lines.add("\t<url>http://jcenter.bintray.com</url>");
        lines.add("</repository>");
        lines.add("");
        lines.add("```");
        lines.add("");
        lines.add("```");
        lines.add("<dependency>");
        lines.add("\t<groupId>" + project.getGroupId() + "</groupId>");
        lines.add("\t<artifactId>" + project.getName() + "</artifactId>");
        lines.add("\t<version>" + project.finalVersion() + "</version>");
        lines.add("</dependency>");
        lines.add("```");
        return lines;
    }

    public List<String> directDownload() {
        List<String> lines = new ArrayList<>();
        lines.add("##Direct");
        lines.add("");
        lines.add(directDownloadCall());
        lines.add("");
        return lines;
    }

    public String directDownloadCall() {
        return directDownloadTemplate.replace("?????", project.getName());

    }

    /**
     * Requires content and sections to be set; content is cleared in place and refilled.
     */
    public void assembleContent() {
        // Each entry is looked up in lower case, so a heading matching the project name in any
        // case comes first.
        String[] sectionOrder = { project.getName(), "download" };
        content.clear();
        for (String s : sectionOrder) {
            List<String> section = sections.get(s.toLowerCase());
            // A missing section is replaced by a heading and a blank line, so both headings always
            // appear.
            if (section == null) {
                section = new ArrayList<>();
                section.add("#" + s);
                section.add("");
            }
            content.addAll(section);
            // Removing each placed section stops the loop below from adding it twice; afterwards
            // getSections no longer holds these sections.
            sections.remove(s.toLowerCase());
        }
        for (String s : sections.keySet()) {
            content.addAll(sections.get(s));
        }
    }

    public File getFile() {
        return file;
    }
}
