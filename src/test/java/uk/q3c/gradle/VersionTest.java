package uk.q3c.gradle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.gradle.api.GradleException;
import org.junit.Test;

public class VersionTest {

    @Test
    public void parsesNumbersAndQualifier() {
        assertEquals("2.0.1-RC3", new Version("2.0.1-RC3").get());
        assertTrue(new Version(" ").isNullValue());
        Version version = new Version("1.2.3-RC1");
        version.set("1.2.3");
        assertEquals(new Version("1.2.3"), version);
        for (String invalid : new String[]{"1.2", "1.2.3-beta"}) {
            try {
                new Version(invalid);
                fail(invalid + " is not a version");
            } catch (GradleException e) {
                // expected
            }
        }
    }

    @Test
    public void isLaterThan() {
        assertTrue(new Version("1.3.0").isLaterThan(new Version("1.2.9")));
        assertTrue(new Version("1.2.3").isLaterThan(new Version("1.2.3-RC5")));
        assertFalse(new Version("1.2.3-RC5").isLaterThan(new Version("1.2.3")));
        assertTrue(new Version("1.2.3-RC10").isLaterThan(new Version("1.2.3-RC2")));
        assertFalse(new Version("1.2.3").isLaterThan(new Version("1.2.3")));
    }
}
