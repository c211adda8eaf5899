/*
 * Builds EC key pairs, certificates and CRLs in memory, so tests can set up a chain of trust
 * without files. certificate() and crl() fill Bouncy Castle to-be-signed structures and hand them
 * to signed(). signed() signs their DER with the issuer's private key under ECDSA with SHA-256 and
 * wraps the result. The JDK's CertificateFactory then parses the bytes back into an
 * X509Certificate or X509CRL.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * EC certificates and CRLs for the tests, built from Bouncy Castle's ASN.1 structures and signed
 * with the JDK.
 */
public final class TestPki {

    /**
     * One day in milliseconds, used for validity periods and CRL update times.
     */
    public static final long DAY = 86_400_000L;
    /**
     * The same identifier goes into each to-be-signed structure and into the outer wrapper, which
     * X.509 requires to match.
     */
    private static final AlgorithmIdentifier ALGORITHM = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A certificate of the subject's key, signed by the issuer's key, valid between the dates. */
    public static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
                                              long serial, Date from, Date to, boolean ca) throws Exception {
        // Issuer and subject are plain names, so passing the same name and key pair twice gives a
        // self-signed root. Both extensions are critical. A CA gets basic constraints with CA set
        // and key usage for signing certificates and CRLs. Any other certificate gets CA clear and
        // digital signature only.
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setIssuer(new X500Name(issuer));
        tbs.setSubject(new X500Name(subject));
        tbs.setStartDate(new Time(from));
        tbs.setEndDate(new Time(to));
        tbs.setSignature(ALGORITHM);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(subjectKeys.getPublic().getEncoded()));
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        extensions.addExtension(Extension.keyUsage, true, new KeyUsage(ca
                ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature));
        tbs.setExtensions(extensions.generate());
        byte[] der = signed(tbs.generateTBSCertificate(), issuerKeys.getPrivate());
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** A current CRL of the issuer listing the serials given, DER. */
    public static byte[] crl(String issuer, KeyPair issuerKeys, long... revoked) throws Exception {
        // The CRL runs from one day before now to one day after, so it is current throughout a
        // test run. Each listed serial gets a revocation date half a day ago and reason
        // keyCompromise; with no serials the list is empty.
        V2TBSCertListGenerator tbs = new V2TBSCertListGenerator();
        tbs.setIssuer(new X500Name(issuer));
        tbs.setSignature(ALGORITHM);
        tbs.setThisUpdate(new Time(new Date(System.currentTimeMillis() - DAY)));
        tbs.setNextUpdate(new Time(new Date(System.currentTimeMillis() + DAY)));
        for (long serial : revoked) {
            tbs.addCRLEntry(new ASN1Integer(serial), new Time(new Date(System.currentTimeMillis() - DAY / 2)), CRLReason.keyCompromise);
        }
        return signed(tbs.generateTBSCertList(), issuerKeys.getPrivate());
    }

    public static X509CRL x509Crl(byte[] der) throws Exception {
        return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }

    /**
     * Signs the DER of tbs, then builds the SEQUENCE of tbs, algorithm and signature bits that
     * X.509 uses for both certificates and CRLs. The JDK's SHA256withECDSA output is already
     * DER-encoded, as the bit string expects.
     */
    private static byte[] signed(ASN1Encodable tbs, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(tbs.toASN1Primitive().getEncoded(ASN1Encoding.DER));
        return new DERSequence(new ASN1Encodable[]{tbs, ALGORITHM, new DERBitString(signature.sign())})
                .getEncoded(ASN1Encoding.DER);
    }
}
