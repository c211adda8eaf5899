/*
 * Pairs a CRL with the SHA-1 hex of its encoding so that new CRL bytes can be compared with it
 * cheaply, as CachedCrlStorage.put does before deciding whether to save. The hash is computed once
 * at construction and is null if encoding fails.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.util.Hex;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;

public class CachedX509CRL {
    private final X509CRL crl;
    private String sha1;

    public CachedX509CRL(X509CRL crl) {
        this.crl = crl;

        try {
            this.sha1 = calculateSHA1(crl.getEncoded());
        } catch (CRLException e) {
            this.sha1 = null;
        }
    }

    public X509CRL getCrl() {
        return crl;
    }

    /**
     * Compares hashes when both exist. Otherwise it compares the full encodings, and an encoding
     * failure counts as different.
     */
    public boolean compare(byte[] crl) {
        String otherSHA1 = calculateSHA1(crl);
        if( sha1 != null && otherSHA1 != null ) {
            return sha1.equals(otherSHA1);
        }
        else {
            try {
                return Arrays.equals(this.crl.getEncoded(), crl);
            } catch (CRLException e) {
                return false;
            }
        }
    }

    private String calculateSHA1(byte[] crl) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
            md.update(crl, 0, crl.length);
            byte[] sha1hash = md.digest();
            return Hex.bytesToHexString(sha1hash);
        } catch (NoSuchAlgorithmException e) {
        }

        // Null when SHA-1 is unavailable, which sends compare down the byte-by-byte path.
        return null;
    }
}
