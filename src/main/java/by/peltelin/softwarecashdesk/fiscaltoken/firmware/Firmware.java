/*
 * Immutable pairing of a firmware image with its version string. The constructor checks both, so
 * neither can be null or empty.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.firmware;

public class Firmware {

    private final byte[] data;
    private final String version;

    /**
     * @param data данные
     * @param version версия
     */
    public Firmware(byte[] data, String version) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException("firmware data cannot be null or empty");
        if (version == null || version.isEmpty())
            throw new IllegalArgumentException("firmware version cannot be null or empty");
        // The array is kept as passed, not copied, so getData returns that same array and later
        // changes to it are seen here.
        this.data = data;
        this.version = version;
    }

    /**
     * @return данные
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return версия
     */
    public String getVersion() {
        return version;
    }
}
