/*
 * Extracts the update dates and the CRL number from an X509 CRL, decoding the number's DER bytes
 * by hand into a BigInteger. readCrlProperties fills a CRLInfo, and a missing number stays null
 * while a rejected encoding becomes zero.
 */
package by.peltelin.softwarecashdesk.util;

import java.math.BigInteger;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;

public class X509Utilities {
    private static final String OID_CRL_NUMBER = "2.5.29.20";
    private static final int TAG_OCTET_STRING = 0x4;
    private static final int TAG_INTEGER = 0x2;

    private X509Utilities() { }

    /**
     * Reads the update dates and the CRL number extension of an X509CRL object.
     */
    public static CRLInfo readCrlProperties(X509CRL crl) {
        CRLInfo info = new CRLInfo();
        info.thisUpdate = crl.getThisUpdate();
        info.nextUpdate = crl.getNextUpdate();

        // The extension value comes back DER-encoded inside an OCTET STRING, and null when the CRL
        // has no CRL number extension.
        byte[] ext = crl.getExtensionValue(X509Utilities.OID_CRL_NUMBER);
        if (ext != null && ext.length > 2) {
            try {
                info.crlNumber = parseInteger(ext);
            } catch (IllegalArgumentException e) {
                // Encodings parseInteger rejects become zero, matching an absent number in
                // getCrlNumberLong.
                info.crlNumber = BigInteger.ZERO;
            }
        }
        return info;
    }

    private static BigInteger parseInteger(byte[] ext) {
        int pos = 0;

        // The INTEGER may be wrapped in an OCTET STRING
        if (ext[pos] == TAG_OCTET_STRING) {
            if (ext[pos +1] > 127) {
                throw new IllegalArgumentException("OCTET STRING Too big");
            }
            // Only single-byte lengths are accepted; the length must equal the bytes after the
            // two-byte header.
            if (ext[pos + 1] != ext.length - 2) {
                throw new IllegalArgumentException("OCTET STRING wrong length");
            }
            pos += 2;
        }

        if(ext[pos] != TAG_INTEGER) {
            throw new IllegalArgumentException("Not an INTEGER");
        }
        if (ext[pos + 1] > 127) {
            throw new IllegalArgumentException("INTEGER Too big");
        }

        if (ext[pos + 1] != ext.length - pos - 2) {
            throw new IllegalArgumentException("INTEGER wrong length");
        }

        pos += 2;

        // The remaining bytes are big-endian two's complement: 04 03 02 01 05 unwraps to INTEGER
        // 02 01 05 and gives 5.
        byte[] intBytes = Arrays.copyOfRange(ext, pos, ext.length);
        return new BigInteger(intBytes);
    }

    /**
     * CRL info class to show extension properties of {@link X509CRL} objects
     */
    public static class CRLInfo {
        public Date nextUpdate;
        public Date thisUpdate;
        public BigInteger crlNumber;

        // Returns 0 when no CRL number was read
        public long getCrlNumberLong() {
            // A number beyond 64 bits is cut to its low 64 bits by longValue.
            return crlNumber != null ? crlNumber.longValue() : 0L;
        }
    }
}
