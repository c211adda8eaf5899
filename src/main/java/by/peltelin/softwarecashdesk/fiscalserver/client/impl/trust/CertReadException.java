/*
 * Message-only CertificateException declared by CertStorage for failures fetching verification
 * resources.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;

public class CertReadException extends CertificateException {
	public CertReadException(String message) {
		super(message);
	}
}
