/*
 * Declares a server chain check that also receives the host and returns a certificate list or
 * throws CertificateException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

public interface X509HostCheckingTrustManager {

    List<X509Certificate> checkServerTrusted(X509Certificate[] chain, String authType, String host) throws CertificateException;
}
