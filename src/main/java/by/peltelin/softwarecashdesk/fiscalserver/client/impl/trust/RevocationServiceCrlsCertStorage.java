/*
 * Supplies verification resources with no certificates and only the CRLs from the CRL storage. The
 * CRLs are included only when they are needed and the revocation service state reports enabled;
 * otherwise the CRL list is empty, never null. The state is read on every call, so a change to it
 * applies to the next request.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import by.peltelin.softwarecashdesk.fiscalserver.client.impl.RevocationServiceState;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores no certificates, only CRLs.
 */
public class RevocationServiceCrlsCertStorage implements CertStorage {

    private final CrlStorageFacility crlStorage;
    private final boolean needCrl;
    private final RevocationServiceState revocationServiceState;

    public RevocationServiceCrlsCertStorage(CrlStorageFacility crlStorage,
                                            boolean needCrl,
                                            RevocationServiceState revocationServiceState) {

        this.crlStorage = crlStorage;
        this.needCrl = needCrl;
        this.revocationServiceState = revocationServiceState;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        final List<X509CRL> crls = new ArrayList<>();

        if (this.needCrl && this.revocationServiceState.isEnabled()) {
            crls.addAll(crlStorage.getAll());
        }

        // Wrapped so that it cannot be closed, because the CRLs still belong to the CRL storage
        // and closing the result must not release them.
        return new NotCloseableCertVerificationResources(new ArrayList<X509Certificate>(), new ArrayList<X509Certificate>(), crls);
    }
}
