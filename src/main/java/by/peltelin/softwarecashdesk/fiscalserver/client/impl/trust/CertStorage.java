/*
 * Supplies a closable set of roots, intermediates and CRLs for each verification.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

public interface CertStorage {

	public CertVerificationResources getCertVerificationResources() throws CertReadException;

}
