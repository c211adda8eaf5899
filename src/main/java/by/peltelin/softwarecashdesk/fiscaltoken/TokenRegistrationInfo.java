package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Registration of the token as its certificate states it: the cash register id, the owner's
 * name and UNP, and the certificate itself (DER).
 */
public final class TokenRegistrationInfo {
    private final String deviceId;
    private final String organizationName;
    private final String unp;
    private final byte[] certificate;

    public TokenRegistrationInfo(String deviceId, String organizationName, String unp, byte[] certificate) {
        this.deviceId = deviceId;
        this.organizationName = organizationName;
        this.unp = unp;
        this.certificate = certificate;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getUnp() {
        return unp;
    }

    public byte[] getCertificate() {
        return certificate;
    }
}
