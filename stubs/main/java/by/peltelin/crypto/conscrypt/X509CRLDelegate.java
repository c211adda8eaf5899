// Stand-in for the native provider: the X509CRL members of its OpenSSL wrappers, answered by a JDK CRL.
package by.peltelin.crypto.conscrypt;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * In this stub each X509CRL method is passed unchanged to the CRL from delegate(), so results,
 * exceptions and toString text are that object's own.
 */
abstract class X509CRLDelegate extends X509CRL {

    abstract X509CRL delegate();

    public void dummyTouch() {
    }

    @Override public byte[] getEncoded() throws CRLException { return delegate().getEncoded(); }
    @Override public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { delegate().verify(key); }
    @Override public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException { delegate().verify(key, sigProvider); }
    @Override public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException, InvalidKeyException, SignatureException { delegate().verify(key, sigProvider); }
    @Override public int getVersion() { return delegate().getVersion(); }
    @Override public Principal getIssuerDN() { return delegate().getIssuerDN(); }
    @Override public X500Principal getIssuerX500Principal() { return delegate().getIssuerX500Principal(); }
    @Override public Date getThisUpdate() { return delegate().getThisUpdate(); }
    @Override public Date getNextUpdate() { return delegate().getNextUpdate(); }
    @Override public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) { return delegate().getRevokedCertificate(serialNumber); }
    @Override public X509CRLEntry getRevokedCertificate(X509Certificate certificate) { return delegate().getRevokedCertificate(certificate); }
    @Override public Set<? extends X509CRLEntry> getRevokedCertificates() { return delegate().getRevokedCertificates(); }
    @Override public byte[] getTBSCertList() throws CRLException { return delegate().getTBSCertList(); }
    @Override public byte[] getSignature() { return delegate().getSignature(); }
    @Override public String getSigAlgName() { return delegate().getSigAlgName(); }
    @Override public String getSigAlgOID() { return delegate().getSigAlgOID(); }
    @Override public byte[] getSigAlgParams() { return delegate().getSigAlgParams(); }
    @Override public String toString() { return delegate().toString(); }
    @Override public boolean isRevoked(Certificate cert) { return delegate().isRevoked(cert); }
    @Override public boolean hasUnsupportedCriticalExtension() { return delegate().hasUnsupportedCriticalExtension(); }
    @Override public Set<String> getCriticalExtensionOIDs() { return delegate().getCriticalExtensionOIDs(); }
    @Override public Set<String> getNonCriticalExtensionOIDs() { return delegate().getNonCriticalExtensionOIDs(); }
    @Override public byte[] getExtensionValue(String oid) { return delegate().getExtensionValue(oid); }
}
