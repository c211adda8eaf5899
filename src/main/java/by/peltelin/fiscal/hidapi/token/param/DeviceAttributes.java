/*
 * Immutable holder for what a device reports about itself: its version, its label, the current and
 * maximum PIN and PUK code lengths, and the largest document size. Values are stored exactly as
 * given, with no range checks.
 */
package by.peltelin.fiscal.hidapi.token.param;

public class DeviceAttributes {

    private final DeviceVersion deviceVersion;
    private final String label;
    private final int pinCodeLen;
    private final int pukCodeLen;
    private final int pinCodeMaxLen;
    private final int pukCodeMaxLen;
    private final int maxDocumentSize;

    public DeviceAttributes(
            DeviceVersion deviceVersion
            , String label
            , int pinCodeLen
            , int pukCodeLen
            , int pinCodeMaxLen
            , int pukCodeMaxLen
            , int maxDocumentSize
    ) {
        this.deviceVersion = deviceVersion;
        this.label = label;
        this.pinCodeLen = pinCodeLen;
        this.pukCodeLen = pukCodeLen;
        this.pinCodeMaxLen = pinCodeMaxLen;
        this.pukCodeMaxLen = pukCodeMaxLen;
        this.maxDocumentSize = maxDocumentSize;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the padded text from DeviceVersion.toString, such as "1.02.00345"; use
     * getDeviceVersion for numeric comparisons. A null version passed to the constructor makes
     * this throw NullPointerException.
     */
    public String getVersion() {
        return deviceVersion.toString();
    }

    public DeviceVersion getDeviceVersion() {
        return deviceVersion;
    }

    public int getPinCodeLen() {
        return pinCodeLen;
    }

    public int getPukCodeLen() {
        return pukCodeLen;
    }

    public int getPinCodeMaxLen() {
        return pinCodeMaxLen;
    }

    public int getPukCodeMaxLen() {
        return pukCodeMaxLen;
    }

    public int getMaxDocumentSize() {
        return maxDocumentSize;
    }
}
