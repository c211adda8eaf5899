/*
 * Closable bundle of roots, intermediates and CRLs; AvClientTrustManager accepts null for any of
 * the lists.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.List;

public interface CertVerificationResources extends AutoCloseable {

	public List<X509Certificate> getIntermediateCertList();

	public List<X509Certificate> getRootCertList();

	public List<X509CRL> getCrlList();
}
