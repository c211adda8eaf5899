package by.peltelin.crypto.conscrypt.cert.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.DefaultCertificateAuthorityStore;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.RevocationServiceState;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The TSOK check of the client (DefaultCertificateAuthorityStore over CertVerify) against the
 * stand-in test CA: root 5.cer, subordinate 7.cer and their CRLs 6.crl and 8.crl.
 */
public class TrustDecisionTest {

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(Paths.get(path));
    }

    private static CertificateAuthorityStore testCa(boolean withCrls) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        List<X509CRL> crls = new ArrayList<>();
        if (withCrls) {
            for (String f : new String[] {"stubs/pki/6.crl", "stubs/pki/8.crl"}) {
                crls.add((X509CRL) cf.generateCRL(new ByteArrayInputStream(read(f))));
            }
        }
        FiscalTrustConfig config = new FiscalTrustConfig.Builder()
                .clientRootStore(Arrays.asList((X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(read("src/main/assets/5.cer")))))
                .clientCertStore(Arrays.asList((X509Certificate) cf.generateCertificate(
                        new ByteArrayInputStream(read("src/main/assets/7.cer")))))
                .clientCrlStore(crls)
                .build();
        RevocationServiceState off = new RevocationServiceState() {
            @Override
            public boolean isEnabled() {
                return false;
            }

            @Override
            public void setEnabled(boolean enabled) {
            }
        };
        return new DefaultCertificateAuthorityStore(null, config, off, null);
    }

    private static void assertRejected(CertificateAuthorityStore store, String cert, int code) throws Exception {
        try {
            store.verifyCertificate(read(cert));
            fail(cert + " passed");
        } catch (CertificateVerificationException e) {
            assertEquals(cert, code, e.getErrorCode());
        }
    }

    @Test
    public void certificateOfTheTestCaPasses() throws Exception {
        testCa(true).verifyCertificate(read("stubs/pki/tsok.cer"));
    }

    @Test
    public void expiredRevokedAndForeignCertificatesFail() throws Exception {
        CertificateAuthorityStore store = testCa(true);
        assertRejected(store, "stubs/pki/expired.cer", CertVerifyStatus.EXPIRED);
        assertRejected(store, "stubs/pki/tsok-revoked.cer", CertVerifyStatus.REVOKED);
        // issued by a CA that bears the test subordinate CA's name under another key
        assertRejected(store, "stubs/pki/foreign.cer", CertVerifyStatus.NO_TRUSTED_ROOT);
    }

    @Test
    public void certificateWithoutCrlsFails() throws Exception {
        assertRejected(testCa(false), "stubs/pki/tsok.cer", CertVerifyStatus.CRL_NOT_FOUND);
    }
}
