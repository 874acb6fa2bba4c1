/*
 * Checks that a project reached through two dependency paths gets a single patch increase while
 * both causes are still recorded.
 */
package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;

import org.gradle.api.logging.Logging;
import org.junit.Test;

public class ProjectRecordTest {

    @Test
    public void projectReachedTwiceGetsOnePatchIncrease() {
        // The graph is core to lib, core to app, and lib to app, so app is reached both directly
        // from core and through lib.
        ProjectRecord core = record("core", "1.2.3");
        ProjectRecord lib = record("lib", "0.1.0");
        ProjectRecord app = record("app", "0.5.0");
        core.setNewVersion(new Version("1.3.0"));
        core.addCompileDependant(lib);
        core.addCompileDependant(app);
        lib.addCompileDependant(app);

        // Changes are processed in dependency order, so lib has been updated by the time app is
        // processed.
        core.processChange();
        lib.processChange();
        app.processChange();

        // lib goes from 0.1.0 to 0.1.1 because core changed.
        assertEquals("0.1.1", lib.finalVersion()
                                 .get());
        // app is reached twice yet ends at 0.5.1, not 0.5.2, while keeping one update comment for
        // each path.
        assertEquals("0.5.1", app.finalVersion()
                                 .get());
        assertEquals(2, app.getVersionUpdateComments()
                           .size());
    }

    private ProjectRecord record(String name, String currentVersion) {
        ProjectRecord record = new ProjectRecord(null);
        record.setName(name);
        record.setLog(Logging.getLogger(ProjectRecordTest.class));
        record.setCurrentVersion(new Version(currentVersion));
        return record;
    }
}
