/*
 * Parses an X.509 certificate blob once, at construction, into a fixed set of token attributes and
 * keeps the original bytes, so every getter only returns a value computed then. createFrom calls
 * the private constructor, which runs init and wraps any CertificateException in an IOException.
 * Init decodes the certificate with the JDK CertificateFactory and re-reads its encoding with
 * Bouncy Castle to reach the subject name. It then takes the organization and common name from the
 * subject and reads two private-OID extensions as strings. Missing subject attributes become empty
 * strings, while missing or non-string extensions become null.
 */
package by.peltelin.fiscal.hidapi.token;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x509.TBSCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Token information parsed from the device certificate.
 */
public class HidFiscalTokenInfo implements IHidFiscalTokenInfo {
    /**
     * Extension OIDs read by getExtensionValue; the value under OID_DEVICEID is stored in
     * serialNumber, while deviceid comes from the subject common name.
     */
    private static final String OID_DEVICEID = "1.3.6.1.4.1.12656.106.201.4";
    private static final String OID_UNP = "1.3.6.1.4.1.12656.106.201.8";
    /**
     * Standard X.500 attribute types for organization and common name, looked up in the subject
     * name by getValue.
     */
    private static final ASN1ObjectIdentifier ORGANIZATION_OID = new ASN1ObjectIdentifier("2.5.4.10").intern();
    private static final ASN1ObjectIdentifier COMMON_NAME_OID = new ASN1ObjectIdentifier("2.5.4.3").intern();

    private String deviceid;
    private String organizationName;
    private String unp;
    private String serialNumber;
    private Date notAfter;
    private Date notBefore;
    /**
     * Holds the caller's array as passed in, not a copy, and getCertificate returns this same
     * reference.
     */
    private byte[] certificateBlob;

    public static HidFiscalTokenInfo createFrom(byte[] certificate) throws IOException {
        return new HidFiscalTokenInfo(certificate);
    }

    /**
     * Parsing failures reach callers of createFrom as IOException with the CertificateException
     * attached as cause, so they handle one checked type.
     */
    private HidFiscalTokenInfo(byte[] certificateBlob) throws IOException {
        try {
            init(certificateBlob);
        } catch (CertificateException e) {
            throw new IOException("Can't read token info attributes", e);
        }
    }

    private void init(byte[] certificateBlob) throws CertificateException, IOException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509Certificate certificate = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certificateBlob));
        // Re-reads the DER encoding as a generic sequence; an X.509 certificate has exactly three
        // top-level elements (to-be-signed part, signature algorithm, signature), and any other
        // count is rejected before element 0 is read.
        ASN1Sequence seq = ASN1Sequence.getInstance(certificate.getEncoded());
        if (seq.size() != 3) throw new CertificateException("Invalid certificate content");
        TBSCertificate tbs = TBSCertificate.getInstance(seq.getObjectAt(0));
        // Subject lookups give "" when the attribute is absent, unlike the extension lookups
        // below, which give null.
        organizationName = getValue(tbs, ORGANIZATION_OID);
        deviceid = getValue(tbs, COMMON_NAME_OID);
        unp = getExtensionValue(certificate, OID_UNP);
        serialNumber = getExtensionValue(certificate, OID_DEVICEID);
        notBefore = certificate.getNotBefore();
        notAfter = certificate.getNotAfter();
        this.certificateBlob = certificateBlob;
    }

    /**
     * Uses the first RDN that contains the OID and scans its attributes, since an RDN may hold
     * several, returning the string form of the first value whose type matches; with no such RDN
     * the result is "", never null.
     */
    private String getValue(final TBSCertificate tbs, final ASN1ObjectIdentifier oid) {
        String value = null;
        final RDN[] rdNs = tbs.getSubject().getRDNs(oid);
        if (rdNs != null && rdNs.length > 0) {
            for (AttributeTypeAndValue ata : rdNs[0].getTypesAndValues()) {
                if (oid.equals(ata.getType())) {
                    value = (ata.getValue()).toString();
                    break;
                }
            }
        }
        return value != null ? value : "";
    }

    @Override
    public byte[] getCertificate() {
        return certificateBlob;
    }

    @Override
    public String getDeviceId() {
        return deviceid;
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String getUnp() { return unp; }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public Date getNotBefore() {
        return notBefore;
    }

    @Override
    public Date getNotAfter() {
        return notAfter;
    }

    /**
     * The bytes from getExtensionValue are an OCTET STRING wrapping the DER of the real value, so
     * it unwraps twice: first the outer octet string, then the inner object, which must be an
     * ASN.1 string type. A missing extension, a non-octet outer object or a non-string inner
     * object yields null; malformed DER throws IOException.
     */
    private String getExtensionValue(X509Certificate cert, String oid) throws IOException {
        String decoded = null;
        byte[] extensionValue = cert.getExtensionValue(oid);
        if (extensionValue != null) {
            ASN1Primitive derObject = toDERObject(extensionValue);
            if (derObject instanceof DEROctetString) {
                DEROctetString derOctetString = (DEROctetString) derObject;
                derObject = toDERObject(derOctetString.getOctets());
                if (derObject instanceof ASN1String) {
                    ASN1String s = (ASN1String)derObject;
                    decoded = s.getString();
                }
            }
        }
        return decoded;
    }

    /**
     * Reads just the first ASN.1 object in data and ignores any bytes after it; the stream is
     * closed in finally even when decoding throws.
     */
    private ASN1Primitive toDERObject(byte[] data) throws IOException {
        ASN1InputStream asnInputStream = new ASN1InputStream(new ByteArrayInputStream(data));
        try {
            return asnInputStream.readObject();
        } finally {
            asnInputStream.close();
        }
    }
}
