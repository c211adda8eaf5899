/*
 * Creates the objects bound to one fiscal server: a client, a revocation service, digests by
 * algorithm name and a certificate authority store. The last two report failure with
 * IllegalStateException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.revocation.RevocationService;

/**
 * Creates the clients and services that talk to one fiscal server.
 */
public interface FiscalClientFactory {

    FiscalClient createClient();

    RevocationService createRevocationService();

    MessageDigest createMessageDigest(String algorithm) throws IllegalStateException;

    CertificateAuthorityStore createCertificateAuthorityStore() throws IllegalStateException;
}
