// Stand-in for the native provider: the X509Certificate members of its OpenSSL wrappers, answered by a JDK certificate.
package by.peltelin.crypto.conscrypt;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * In this stub each X509Certificate method is passed unchanged to the certificate from delegate(),
 * so results, exceptions and toString text are that object's own.
 */
abstract class X509CertificateDelegate extends X509Certificate {

    abstract X509Certificate delegate();

    public void dummyTouch() {
    }

    @Override public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { delegate().checkValidity(); }
    @Override public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException { delegate().checkValidity(date); }
    @Override public int getVersion() { return delegate().getVersion(); }
    @Override public BigInteger getSerialNumber() { return delegate().getSerialNumber(); }
    @Override public Principal getIssuerDN() { return delegate().getIssuerDN(); }
    @Override public Principal getSubjectDN() { return delegate().getSubjectDN(); }
    @Override public X500Principal getIssuerX500Principal() { return delegate().getIssuerX500Principal(); }
    @Override public X500Principal getSubjectX500Principal() { return delegate().getSubjectX500Principal(); }
    @Override public Date getNotBefore() { return delegate().getNotBefore(); }
    @Override public Date getNotAfter() { return delegate().getNotAfter(); }
    @Override public byte[] getTBSCertificate() throws CertificateEncodingException { return delegate().getTBSCertificate(); }
    @Override public byte[] getSignature() { return delegate().getSignature(); }
    @Override public String getSigAlgName() { return delegate().getSigAlgName(); }
    @Override public String getSigAlgOID() { return delegate().getSigAlgOID(); }
    @Override public byte[] getSigAlgParams() { return delegate().getSigAlgParams(); }
    @Override public boolean[] getIssuerUniqueID() { return delegate().getIssuerUniqueID(); }
    @Override public boolean[] getSubjectUniqueID() { return delegate().getSubjectUniqueID(); }
    @Override public boolean[] getKeyUsage() { return delegate().getKeyUsage(); }
    @Override public List<String> getExtendedKeyUsage() throws CertificateParsingException { return delegate().getExtendedKeyUsage(); }
    @Override public int getBasicConstraints() { return delegate().getBasicConstraints(); }
    @Override public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException { return delegate().getSubjectAlternativeNames(); }
    @Override public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException { return delegate().getIssuerAlternativeNames(); }
    @Override public byte[] getEncoded() throws CertificateEncodingException { return delegate().getEncoded(); }
    @Override public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { delegate().verify(key); }
    @Override public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { delegate().verify(key, sigProvider); }
    @Override public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { delegate().verify(key, sigProvider); }
    @Override public PublicKey getPublicKey() { return delegate().getPublicKey(); }
    @Override public String toString() { return delegate().toString(); }
    @Override public boolean hasUnsupportedCriticalExtension() { return delegate().hasUnsupportedCriticalExtension(); }
    @Override public Set<String> getCriticalExtensionOIDs() { return delegate().getCriticalExtensionOIDs(); }
    @Override public Set<String> getNonCriticalExtensionOIDs() { return delegate().getNonCriticalExtensionOIDs(); }
    @Override public byte[] getExtensionValue(String oid) { return delegate().getExtensionValue(oid); }
}
