/*
 * Builds a root CA, a subordinate CA under it and both CRLs once per class. It then checks
 * terminal certificates issued by the subordinate against the CA store that
 * OkHttpFiscalClientFactory creates from a trust configuration. Each test asks store() for a store
 * holding the chosen CRLs. assertRefused expects a CertificateVerificationException whose code and
 * message match CertVerifyStatus. CRLs come only from the configuration, because the storage
 * handed to the factory holds none.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlStorageFacility;

import org.junit.BeforeClass;
import org.junit.Test;

import java.security.KeyPair;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The TSOK check SkoManager.verifyCertificate makes: the CA store of the factory, built from a
 * trust config as SkoManager builds it (root, subordinate CA, CRLs).
 */
public class TsokVerificationTest {

    private static final String ROOT = "CN=Test Root CA";
    private static final String SUB = "CN=Test Sub CA";
    /**
     * Serial listed in the subordinate CA's CRL, so a certificate issued with it counts as
     * revoked.
     */
    private static final long REVOKED = 66;

    private static KeyPair subKeys;
    private static X509Certificate root;
    private static X509Certificate sub;
    private static X509CRL rootCrl;
    private static X509CRL subCrl;

    @BeforeClass
    public static void createPki() throws Exception {
        // Root and subordinate are both CAs with serials 1 and 2, valid from 10 days ago to 100
        // days ahead. The root signs itself and the subordinate, and only the subordinate's CRL
        // lists a serial.
        KeyPair rootKeys = TestPki.keyPair();
        subKeys = TestPki.keyPair();
        Date from = new Date(System.currentTimeMillis() - 10 * TestPki.DAY);
        Date to = new Date(System.currentTimeMillis() + 100 * TestPki.DAY);
        root = TestPki.certificate(ROOT, rootKeys, ROOT, rootKeys, 1, from, to, true);
        sub = TestPki.certificate(SUB, subKeys, ROOT, rootKeys, 2, from, to, true);
        rootCrl = TestPki.x509Crl(TestPki.crl(ROOT, rootKeys));
        subCrl = TestPki.x509Crl(TestPki.crl(SUB, subKeys, REVOKED));
    }

    /**
     * Issues a leaf with a fresh key under the subordinate's name, signed by issuerKeys and valid
     * between the day offsets from now. For example, -30 to -1 ended yesterday and 1 to 30 starts
     * tomorrow.
     */
    private static byte[] tsok(long serial, KeyPair issuerKeys, long fromDays, long toDays) throws Exception {
        long now = System.currentTimeMillis();
        return TestPki.certificate("CN=TSOK " + serial, TestPki.keyPair(), SUB, issuerKeys, serial,
                new Date(now + fromDays * TestPki.DAY), new Date(now + toDays * TestPki.DAY), false).getEncoded();
    }

    private static CertificateAuthorityStore store(X509CRL... crls) throws Exception {
        // The subordinate goes in as a client certificate, the root as a trusted root, and the
        // CRLs in a new mutable list.
        FiscalTrustConfig trustConfig = new FiscalTrustConfig.Builder()
                .clientCertStore(Collections.singletonList(sub))
                .clientRootStore(Collections.singletonList(root))
                .clientCrlStore(new ArrayList<>(Arrays.asList(crls)))
                .build();
        AppConfig config = new AppConfig(new FiscalClientConfig("https://isb.fiscal.example", trustConfig));
        // Reports no downloaded CRLs and throws on any attempt to store one, so verification can
        // use only the configured CRLs.
        CrlStorageFacility noDownloadedCrls = new CrlStorageFacility() {
            @Override
            public X509CRL put(by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CrlKey key, byte[] crl) {
                throw new UnsupportedOperationException();
            }

            @Override
            public List<X509CRL> getAll() {
                return Collections.emptyList();
            }
        };
        // The factory gets null as its first argument; only its CA store is used here.
        return new OkHttpFiscalClientFactory(null, config, noDownloadedCrls).createCertificateAuthorityStore();
    }

    /**
     * Expects refusal with the given code and with the message CertVerifyStatus gives for that
     * code. An accepted certificate fails the test.
     */
    private static void assertRefused(CertificateAuthorityStore store, byte[] certificate, int code) {
        try {
            store.verifyCertificate(certificate);
            fail("accepted");
        } catch (CertificateVerificationException e) {
            assertEquals(code, e.getErrorCode());
            assertEquals(CertVerifyStatus.convertVerifyStatusToString(code), e.getMessage());
        }
    }

    @Test
    public void currentTsokOfTheSubordinateCaIsAccepted() throws Exception {
        // Serial 10, signed by the subordinate and valid from yesterday to 30 days ahead, with
        // both CRLs present: accepted, so nothing is thrown.
        store(rootCrl, subCrl).verifyCertificate(tsok(10, subKeys, -1, 30));
    }

    @Test
    public void expiredRevokedAndForeignTsoksAreRefused() throws Exception {
        CertificateAuthorityStore store = store(rootCrl, subCrl);
        // Each refusal changes one thing from the accepted case: first the dates twice, then the
        // serial, then the signing key.
        assertRefused(store, tsok(11, subKeys, -30, -1), CertVerifyStatus.EXPIRED);
        assertRefused(store, tsok(12, subKeys, 1, 30), CertVerifyStatus.NOT_YET_VALID);
        assertRefused(store, tsok(REVOKED, subKeys, -1, 30), CertVerifyStatus.REVOKED);
        // same issuer name, other key: no chain to the trusted root
        assertRefused(store, tsok(13, TestPki.keyPair(), -1, 30), CertVerifyStatus.NO_TRUSTED_ROOT);
    }

    /**
     * Only the root's CRL is configured, so the subordinate-issued certificate has no CRL for its
     * issuer and is refused with CRL_NOT_FOUND.
     */
    @Test
    public void withoutTheIssuersCrlTheStatusIsUnknown() throws Exception {
        // SkoManager keeps the TSOK status unknown on this message ("Отсутствует информация...")
        assertRefused(store(rootCrl), tsok(14, subKeys, -1, 30), CertVerifyStatus.CRL_NOT_FOUND);
    }
}
