/*
 * Builds a two-certificate chain once per class with TestPki, a self-signed root and a leaf it
 * signs, and checks that CertVerify finds the leaf valid. One test gives the root certificate
 * alone; the other gives PKIX parameters holding two anchors, one made from the root certificate
 * and one made only from a name and an unrelated key.
 */
package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.softwarecashdesk.fiscalserver.client.impl.TestPki;

import org.junit.BeforeClass;
import org.junit.Test;

import java.security.KeyPair;
import java.security.Security;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.x500.X500Principal;

import static org.junit.Assert.assertTrue;

/**
 * Verification of a certificate issued by a root, with the root given in the several ways the
 * constructors take.
 */
public class CertVerifyTest {

    private static final String ROOT = "CN=Test Root CA";

    private static X509Certificate root;
    private static X509Certificate leaf;

    @BeforeClass
    public static void createPki() throws Exception {
        // The provider is added only when none of that name is registered, so running a second
        // class in the same JVM does not add it again.
        if (Security.getProvider(AvProvider.NAME) == null) {
            Security.addProvider(new AvProvider());
        }
        KeyPair rootKeys = TestPki.keyPair();
        // A window of one day on either side of now keeps both certificates valid whenever the
        // test runs.
        Date from = new Date(System.currentTimeMillis() - TestPki.DAY);
        Date to = new Date(System.currentTimeMillis() + TestPki.DAY);
        // The root names itself as issuer and signs with its own keys; the leaf names ROOT as
        // issuer and is signed with the root's keys, so the chain links by name and key.
        root = TestPki.certificate(ROOT, rootKeys, ROOT, rootKeys, 1, from, to, true);
        leaf = TestPki.certificate("CN=Leaf", TestPki.keyPair(), ROOT, rootKeys, 2, from, to, false);
    }

    @Test
    public void rootGivenAloneAnchorsWhatItIssued() throws Exception {
        assertTrue(new CertVerify(root).verify(leaf).isCertValid());
    }

    @Test
    public void anchorOfNameAndKeyLeavesCertificateAnchorsInUse() throws Exception {
        // The second anchor has no certificate, so the leaf can only chain to the anchor built
        // from root.
        PKIXBuilderParameters params = new PKIXBuilderParameters(new HashSet<TrustAnchor>(Arrays.asList(
                new TrustAnchor(root, null),
                new TrustAnchor(new X500Principal("CN=Other CA"), TestPki.keyPair().getPublic(), null))), null);
        // With revocation off, the result depends only on the chain and the anchors.
        params.setRevocationEnabled(false);
        assertTrue(new CertVerify(params, false).verify(leaf).isCertValid());
    }
}
