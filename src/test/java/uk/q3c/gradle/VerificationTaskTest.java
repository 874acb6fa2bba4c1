package uk.q3c.gradle;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.gradle.api.GradleException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VerificationTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void goodLayoutPassesAndMissingVersionDescriptionFails() throws Exception {
        SampleBuild build = new SampleBuild(tmp.newFolder("demo"), tmp.newFolder("origins"));
        VerificationTask task = (VerificationTask) build.root.getTasks()
                                                             .getByName("verifyRelease");
        task.verify();

        SampleBuild.commit(build.core.getProjectDir(), "Version Description.md", null, "no description");
        try {
            task.verify();
            fail("a missing version description should fail verification");
        } catch (GradleException e) {
            assertTrue(task.getDelegate()
                           .getErrors()
                           .stream()
                           .anyMatch(error -> error.startsWith("core: version description should be present")));
        }
    }
}
