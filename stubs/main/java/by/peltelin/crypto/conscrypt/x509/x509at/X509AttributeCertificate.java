// Stand-in for the native provider: an X.509 attribute certificate (RFC 5755), parsed with Bouncy Castle.
package by.peltelin.crypto.conscrypt.x509.x509at;

import by.peltelin.crypto.conscrypt.NativeCrypto;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AttCertIssuer;
import org.bouncycastle.asn1.x509.AttributeCertificate;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.Holder;
import org.bouncycastle.asn1.x509.V2Form;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * The stub parses and checks the attribute certificate in Java with Bouncy Castle and the
 * installed Signature providers rather than natively.
 */
public class X509AttributeCertificate {

    private final AttributeCertificate ac;
    private final long context;

    public X509AttributeCertificate(byte[] encoded) {
        ac = AttributeCertificate.getInstance(encoded);
        context = NativeCrypto.newRef(this);
    }

    public long getContext() {
        return context;
    }

    public BigInteger getSerialNumber() {
        return ac.getAcinfo().getSerialNumber().getValue();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            if (date.before(ac.getAcinfo().getAttrCertValidityPeriod().getNotBeforeTime().getDate())) {
                throw new CertificateNotYetValidException("attribute certificate not valid before " + date);
            }
            if (date.after(ac.getAcinfo().getAttrCertValidityPeriod().getNotAfterTime().getDate())) {
                throw new CertificateExpiredException("attribute certificate expired at " + date);
            }
        } catch (java.text.ParseException e) {
            throw new CertificateExpiredException("bad validity period");
        }
    }

    public void verify(PublicKey key) throws GeneralSecurityException, IOException {
        Signature s = Signature.getInstance(ac.getSignatureAlgorithm().getAlgorithm().getId());
        s.initVerify(key);
        s.update(ac.getAcinfo().getEncoded("DER"));
        if (!s.verify(ac.getSignatureValue().getOctets())) {
            throw new java.security.SignatureException("attribute certificate signature does not verify");
        }
    }

    /** The certificate named by the holder: its issuer and serial, or its subject as entity name. */
    public boolean isHeldBy(X509Certificate cert) {
        Holder h = ac.getAcinfo().getHolder();
        if (h.getBaseCertificateID() != null) {
            return h.getBaseCertificateID().getSerial().getValue().equals(cert.getSerialNumber())
                    && names(h.getBaseCertificateID().getIssuer(), cert.getIssuerX500Principal());
        }
        return h.getEntityName() != null && names(h.getEntityName(), cert.getSubjectX500Principal());
    }

    /** The certificate whose subject is the attribute certificate's issuer. */
    public boolean isIssuedBy(X509Certificate cert) {
        AttCertIssuer issuer = ac.getAcinfo().getIssuer();
        ASN1Encodable form = issuer.getIssuer();
        GeneralNames names = form instanceof V2Form ? ((V2Form) form).getIssuerName() : GeneralNames.getInstance(form);
        return names != null && names(names, cert.getSubjectX500Principal());
    }

    private static boolean names(GeneralNames names, X500Principal principal) {
        for (GeneralName n : names.getNames()) {
            try {
                if (n.getTagNo() == GeneralName.directoryName
                        && new X500Principal(X500Name.getInstance(n.getName()).getEncoded()).equals(principal)) {
                    return true;
                }
            } catch (IOException e) {
                // not a usable name
            }
        }
        return false;
    }
}
