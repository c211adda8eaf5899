/*
 * Describes a token device: identity and version strings, its display label, and length limits for
 * pin code, puk code and documents. FiscalSoftwareToken.changePinCode relies on
 * getPinCodeMaxLength as its limit.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface TokenDeviceInfo {
    String getType();

    String getManufacturerName();

    String getDeviceName();

    String getSerialNumber();

    String getVersion();

    String getDeviceLabel();

    int getPinCodeLength();

    int getPinCodeMaxLength();

    int getPukCodeLength();

    int getPukCodeMaxLength();

    int getDocumentMaxLength();

}
