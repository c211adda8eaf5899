/*
 * Holds one server key entry of the kind ServerKeySet.getKeySet returns: a key id, the public key
 * text, a certificate serial number, and a validity window from notBefore to notAfter. Every field
 * is final and set once in the constructor, and each getter hands it back exactly as it was passed
 * in.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

import java.util.Date;

public final class KeySetRecord {
    private final String keyId;
    private final String publicKey;
    private final String certificateSerialNumber;
    /**
     * Values are stored as passed, with no null or ordering checks between the two dates.
     */
    private final Date notBefore;
    private final Date notAfter;

    public KeySetRecord(
            String keyId,
            String publicKey,
            String certificateSerialNumber,
            Date notBefore,
            Date notAfter
    ) {
        this.keyId = keyId;
        this.publicKey = publicKey;
        this.certificateSerialNumber = certificateSerialNumber;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getCertificateSerialNumber() {
        return certificateSerialNumber;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

}
