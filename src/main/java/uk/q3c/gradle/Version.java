/*
 * Parses, formats, bumps and orders version strings of the form major.minor.patch with an optional
 * -RC qualifier. A null or blank input leaves the version marked empty, and get then returns an
 * empty string. Equality and hashing go through the rendered string from get, so two empty
 * versions are equal. isLaterThan orders by number first, then treats a plain release as later
 * than any RC of the same number and compares RC numbers numerically.
 */
package uk.q3c.gradle;

import org.apache.commons.lang.StringUtils;
import org.gradle.api.GradleException;

public class Version {
    private int major;
    private int minor;
    /**
     * While true, get renders "" whatever the numeric fields hold.
     */
    private boolean nullValue = true;
    private int patch;
    private String qualifier;

    public Version(String version) {
        parse(version);
    }

    private void parse(String version) {
        if (version == null)
        {
            nullValue = true;
            return;
        }
        if (version.trim()
                   .isEmpty())
        {
            nullValue = true;
            return;
        }
        try {
            String versionOnly = version;
            setQualifier(null);
            if (version.contains("-"))
            {
                // Only the piece after the first '-' becomes the qualifier, so "1.2.3-RC1-x" keeps
                // qualifier RC1 and drops the rest.
                String[] firstSplit = version.split("-");
                setQualifier(firstSplit[1]);
                versionOnly = firstSplit[0];

            }
            String[] versions = versionOnly.split("\\.");
            major = Integer.parseInt(versions[0]);
            minor = Integer.parseInt(versions[1]);
            patch = Integer.parseInt(versions[2]);
            nullValue = false;

        } catch (GradleException ge) {
            throw ge;
        } catch (Exception e) {
            throw new GradleException("Version must be of the form 'n.n.n-RCn");
        }

    }


    public boolean isNotNullValue() {
        return !nullValue;
    }

    /**
     * None of the increments touch the qualifier or the empty flag, so 1.2.3-RC1 after
     * incrementMinorVersion renders 1.3.0-RC1, and an empty version still renders "".
     */
    public void incrementPatchVersion() {
        patch++;
    }

    public void incrementMinorVersion() {
        minor++;
        patch = 0;
    }

    public void incrementMajorVersion() {
        major++;
        minor = 0;
        patch = 0;
    }

    public void setQualifier(String qualifier) {
        if (qualifier == null)
        {
            this.qualifier = qualifier;
            return;
        }
        if (!qualifier.startsWith("RC"))
        {
            throw new GradleException("Qualifier must start with 'RC'");
        }
        this.qualifier = qualifier;
    }

    @Override
    public String toString() {
        return get();
    }

    public String get() {

        if (isNullValue())
        {
            return "";
        }

        StringBuilder buf = new StringBuilder();
        buf.append(Integer.toString(major));
        buf.append(".");
        buf.append(Integer.toString(minor));
        buf.append(".");
        buf.append(Integer.toString(patch));
        if (qualifier != null)
        {
            buf.append("-");
            buf.append(qualifier);
        }
        return buf.toString();
    }

    public boolean isNullValue() {
        return nullValue;
    }

    public void set(String version) {
        parse(version);
    }

    /**
     * Returns true if {@code this} is a later version than {@code otherVersion}  <ol> <li>A version without a qualifier is later than any versions with a qualifier</li> <li>Versions with the same # pattern are
     * prioritised by the qualifier with the highest RC number</li> </ol>
     *
     * @param otherVersion
     *
     * @return true if {@code this} is later than {@code otherVersion}
     */
    public boolean isLaterThan(Version otherVersion) {
        if (major > otherVersion.major)
        {
            return true;
        }
        if (major < otherVersion.major)
        {
            return false;
        }
        if (minor > otherVersion.minor)
        {
            return true;
        }
        if (minor < otherVersion.minor)
        {
            return false;
        }
        if (patch > otherVersion.patch)
        {
            return true;
        }
        if (patch < otherVersion.patch)
        {
            return false;
        }

        // now we are left with comparing qualifiers
        if (StringUtils.isEmpty(qualifier) && StringUtils.isEmpty(otherVersion.qualifier))
        {
            return false;
        }
        // From here at least one qualifier is present; an other without one is a release, which
        // nothing with the same number beats.
        if (StringUtils.isEmpty(otherVersion.qualifier))
        {
            return false;
        }
        if (StringUtils.isEmpty(qualifier))
        {
            return true;
        }
        if (StringUtils.isEmpty(otherVersion.qualifier))
        {
            return false;
        }
        // Drops the 'RC' prefix and compares numerically, so RC10 is later than RC9, which a
        // string comparison would get wrong.
        String thisq = qualifier.substring(2);
        String otherq = otherVersion.qualifier.substring(2);
        return (Integer.parseInt(thisq) > Integer.parseInt(otherq));

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        Version version = (Version) o;
        return get().equals(version.get());
    }

    @Override
    public int hashCode() {
        return get().hashCode();
    }
}
