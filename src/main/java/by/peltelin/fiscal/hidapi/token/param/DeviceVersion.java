/*
 * Immutable three-part version number with a zero-padded text form and comparisons that each test
 * a single component.
 */
package by.peltelin.fiscal.hidapi.token.param;

public class DeviceVersion {

    private final int major;
    private final int minor;
    private final int patch;

    public DeviceVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Override
    public String toString() {
        // Minor is padded to two digits and patch to five, so (1, 2, 345) prints as "1.02.00345";
        // wider values print in full.
        return major + "." + String.format("%02d", minor) + "." + String.format("%05d", patch);
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    public boolean majorEquals(int major) {
        return this.major == major;
    }

    public boolean minorEquals(int minor) {
        return this.minor == minor;
    }

    public boolean patchEquals(int patch) {
        return this.patch == patch;
    }

    /**
     * Each comparison looks at one component alone, so version 2.0.0 is not minorMoreThan(5). For
     * an ordered comparison, callers must combine the major, minor and patch checks themselves.
     */
    public boolean majorMoreThan(int major) {
        return this.major > major;
    }

    public boolean minorMoreThan(int minor) {
        return this.minor > minor;
    }

    public boolean patchMoreThan(int patch) {
        return this.patch > patch;
    }

    public boolean majorLessThan(int major) {
        return this.major < major;
    }

    public boolean minorLessThan(int minor) {
        return this.minor < minor;
    }

    public boolean patchLessThan(int patch) {
        return this.patch < patch;
    }
}
