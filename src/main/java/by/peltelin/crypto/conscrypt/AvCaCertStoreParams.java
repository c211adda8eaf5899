/*
 * Holds one immutable setting that the certificate store reads through the getter.
 */
package by.peltelin.crypto.conscrypt;

import java.security.cert.CertStoreParameters;

/**
 * Parameters of AvCACertStore: how often, in milliseconds, its CRL directory is reread.
 */
public class AvCaCertStoreParams implements CertStoreParameters {

    private final long crlRefreshTime;

    public AvCaCertStoreParams(long crlRefreshTime) {
        this.crlRefreshTime = crlRefreshTime;
    }

    public long getCrlRefreshTime() {
        return crlRefreshTime;
    }

    /**
     * CertStoreParameters extends Cloneable, so the catch cannot fire, and a shallow copy is
     * enough for a single long.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
