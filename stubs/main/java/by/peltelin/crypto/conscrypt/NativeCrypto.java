// Stand-in for the native provider: the X509 store, stack and verify calls of its JNI bridge, done in Java.
package by.peltelin.crypto.conscrypt;

import by.peltelin.crypto.conscrypt.cert.verify.VerifyParams;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.cert.CRL;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

/**
 * Native references are keys of a table. X509_verify_cert builds the chain by issuer name and key
 * identifier, then checks host, CRLs and the path (JDK PKIX) in OpenSSL's order, answering with
 * OpenSSL's X509_V_* codes.
 */
public final class NativeCrypto {

    // X509_V_FLAG_* and X509_V_ERR_* values as OpenSSL defines them
    private static final long FLAG_CRL_CHECK = 0x4, FLAG_CRL_CHECK_ALL = 0x8,
            FLAG_EXPLICIT_POLICY = 0x100, FLAG_INHIBIT_ANY = 0x200, FLAG_INHIBIT_MAP = 0x400,
            FLAG_CHECK_SS_SIGNATURE = 0x4000, FLAG_PARTIAL_CHAIN = 0x80000;
    private static final int OK = 0, ERR_UNSPECIFIED = 1, ERR_UNABLE_TO_GET_CRL = 3, ERR_CERT_SIGNATURE_FAILURE = 7,
            ERR_CRL_SIGNATURE_FAILURE = 8, ERR_CERT_NOT_YET_VALID = 9, ERR_CERT_HAS_EXPIRED = 10,
            ERR_CRL_NOT_YET_VALID = 11, ERR_CRL_HAS_EXPIRED = 12, ERR_DEPTH_ZERO_SELF_SIGNED_CERT = 18,
            ERR_SELF_SIGNED_CERT_IN_CHAIN = 19, ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY = 20, ERR_CERT_CHAIN_TOO_LONG = 22,
            ERR_CERT_REVOKED = 23, ERR_INVALID_CA = 24, ERR_PATH_LENGTH_EXCEEDED = 25, ERR_KEYUSAGE_NO_CERTSIGN = 32,
            ERR_UNHANDLED_CRITICAL_EXTENSION = 34, ERR_NO_EXPLICIT_POLICY = 43, ERR_HOSTNAME_MISMATCH = 62,
            ERR_IP_ADDRESS_MISMATCH = 64;

    private static final Map<Long, Object> refs = new ConcurrentHashMap<Long, Object>();
    private static final AtomicLong nextRef = new AtomicLong(1);

    private NativeCrypto() {
    }

    public static long newRef(Object o) {
        long ref = nextRef.getAndIncrement();
        refs.put(ref, o);
        return ref;
    }

    public static <T> T get(long ref, Class<T> type) {
        Object o = refs.get(ref);
        if (!type.isInstance(o)) {
            throw new NullPointerException("no " + type.getSimpleName() + " at native reference " + ref);
        }
        return type.cast(o);
    }

    public static void free(long ref) {
        refs.remove(ref);
    }

    private static final class Store {
        final List<X509Certificate> certs = new ArrayList<X509Certificate>();
        final List<X509CRL> crls = new ArrayList<X509CRL>();
        final List<String> dirs = new ArrayList<String>();
        VerifyParams param;
    }

    @SuppressWarnings("serial")
    private static final class Stack extends ArrayList<Long> {
    }

    private static final class StoreCtx {
        Store store;
        X509Certificate target;
        List<X509Certificate> untrusted;
        int error;
        long chain;
    }

    // ---- stacks

    public static long sk_X509_new() {
        return newRef(new Stack());
    }

    public static void sk_X509_free(long stack) {
        free(stack);
    }

    public static int sk_X509_num(long stack) {
        return get(stack, Stack.class).size();
    }

    /**
     * An index out of range throws IndexOutOfBoundsException here, whereas OpenSSL's sk_X509_value
     * returns NULL for it.
     */
    public static long sk_X509_value(long stack, int i) {
        return get(stack, Stack.class).get(i);
    }

    public static void sk_X509_push(long stack, long x509) {
        get(stack, Stack.class).add(x509);
    }

    /**
     * Gives a second reference to the same certificate object, whereas OpenSSL's X509_dup makes a
     * separate copy; freeing one reference leaves the object reachable through the other.
     */
    public static long X509_dup(long x509) {
        return newRef(get(x509, X509Certificate.class));
    }

    public static long PKCS7_get_certificates(PKCS7 pkcs7) {
        return pkcs7.getCertStack().getNativeRef();
    }

    // ---- store

    public static long X509_STORE_new() {
        return newRef(new Store());
    }

    public static void X509_STORE_free(long store) {
        free(store);
    }

    public static void X509_STORE_set1_param(long store, long param) {
        get(store, Store.class).param = get(param, VerifyParams.class);
    }

    public static void X509_STORE_add_cert(long store, long x509) {
        get(store, Store.class).certs.add(get(x509, X509Certificate.class));
    }

    public static void X509_STORE_add_crl(long store, long crl) {
        get(store, Store.class).crls.add(get(crl, X509CRL.class));
    }

    /** Only a directory is kept; its certificate and CRL files are read at each verification. */
    public static void X509_STORE_load_locations(long store, String file, String dir) {
        // The file argument is ignored, whereas OpenSSL loads the certificates and CRLs of that
        // file into the store at once.
        if (dir != null) {
            get(store, Store.class).dirs.add(dir);
        }
    }

    // ---- verification

    public static long X509_STORE_CTX_new() {
        return newRef(new StoreCtx());
    }

    public static void X509_STORE_CTX_free(long ctx) {
        X509_STORE_CTX_cleanup(ctx);
        free(ctx);
    }

    public static int X509_STORE_CTX_init(long ctx, long store, long x509, long untrusted) {
        StoreCtx c = get(ctx, StoreCtx.class);
        c.store = get(store, Store.class);
        c.target = get(x509, X509Certificate.class);
        c.untrusted = new ArrayList<X509Certificate>();
        if (untrusted != 0) {
            for (long ref : get(untrusted, Stack.class)) {
                c.untrusted.add(get(ref, X509Certificate.class));
            }
        }
        c.error = OK;
        return 1;
    }

    public static void X509_STORE_CTX_cleanup(long ctx) {
        StoreCtx c = (StoreCtx) refs.get(ctx);
        if (c == null) {
            return;
        }
        if (c.chain != 0) {
            for (long ref : get(c.chain, Stack.class)) {
                free(ref);
            }
            free(c.chain);
        }
        c.chain = 0;
        c.store = null;
        c.target = null;
        c.untrusted = null;
    }

    public static int X509_STORE_CTX_get_error(long ctx) {
        return get(ctx, StoreCtx.class).error;
    }

    public static long X509_STORE_CTX_get_chain(long ctx) {
        return get(ctx, StoreCtx.class).chain;
    }

    public static String X509_verify_cert_error_string(int error) {
        // Gives only the number, whereas OpenSSL returns a text describing each verify error code.
        return "certificate verify error " + error;
    }

    public static int X509_verify_cert(long ctx) {
        StoreCtx c = get(ctx, StoreCtx.class);
        VerifyParams p = c.store.param;
        long flags = p == null ? 0 : p.getFlags();
        Date date = p != null && p.getDate() != null ? p.getDate() : new Date();
        List<X509Certificate> trusted = new ArrayList<X509Certificate>(c.store.certs);
        List<X509CRL> crls = new ArrayList<X509CRL>(c.store.crls);
        loadDirs(c.store.dirs, trusted, crls);

        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        c.error = buildChain(c.target, trusted, c.untrusted, flags, p == null ? 100 : p.getDepth(), chain);
        Stack chainStack = new Stack();
        for (X509Certificate x : chain) {
            chainStack.add(newRef(x));
        }
        c.chain = newRef(chainStack);
        if (c.error == OK && p != null) {
            c.error = checkId(c.target, p);
        }
        if (c.error == OK && (flags & FLAG_CRL_CHECK) != 0) {
            int last = (flags & FLAG_CRL_CHECK_ALL) != 0 ? chain.size() - 1 : Math.min(1, chain.size() - 1);
            for (int i = 0; i < last && c.error == OK; i++) {
                X509Certificate x = chain.get(i);
                c.error = checkRevoked(x.getIssuerX500Principal(), chain.get(i + 1).getPublicKey(), x.getSerialNumber(), crls, date);
            }
        }
        if (c.error == OK) {
            c.error = checkPath(chain, flags, p, date);
        }
        return c.error == OK ? 1 : 0;
    }

    private static void loadDirs(List<String> dirs, List<X509Certificate> certs, List<X509CRL> crls) {
        for (String dir : dirs) {
            // Every file in each directory is read whatever its name, whereas OpenSSL's hashed
            // directory lookup reads only files named by the subject name hash it is looking for.
            File[] files = new File(dir).listFiles();
            if (files == null) {
                continue;
            }
            for (File f : files) {
                try {
                    byte[] data = Files.readAllBytes(f.toPath());
                    CertificateFactory cf = OpenSSLX509CertificateFactory.jdkFactory();
                    try {
                        for (Certificate x : cf.generateCertificates(new ByteArrayInputStream(data))) {
                            certs.add((X509Certificate) x);
                        }
                    } catch (Exception notCert) {
                        for (CRL crl : cf.generateCRLs(new ByteArrayInputStream(data))) {
                            crls.add((X509CRL) crl);
                        }
                    }
                } catch (Exception ignore) {
                    // a file that is neither certificate nor CRL is skipped
                }
            }
        }
    }

    private static boolean selfIssued(X509Certificate x) {
        return x.getSubjectX500Principal().equals(x.getIssuerX500Principal());
    }

    /** Issuer by name and, where both carry them, by authority/subject key identifier. */
    private static boolean issued(X509Certificate issuer, X509Certificate subject) {
        if (!issuer.getSubjectX500Principal().equals(subject.getIssuerX500Principal())) {
            return false;
        }
        byte[] akid = subject.getExtensionValue("2.5.29.35");
        byte[] skid = issuer.getExtensionValue("2.5.29.14");
        if (akid == null || skid == null) {
            return true;
        }
        try {
            byte[] ki = AuthorityKeyIdentifier.getInstance(
                    ASN1OctetString.getInstance(akid).getOctets()).getKeyIdentifier();
            byte[] sk = ASN1OctetString.getInstance(
                    ASN1OctetString.getInstance(skid).getOctets()).getOctets();
            return ki == null || Arrays.equals(ki, sk);
        } catch (RuntimeException e) {
            return true;
        }
    }

    private static X509Certificate findIssuer(X509Certificate x, Collection<X509Certificate> pool, List<X509Certificate> chain) {
        for (X509Certificate candidate : pool) {
            if (issued(candidate, x) && !chain.contains(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /** Trusted issuers first, as OpenSSL does; the chain ends at a trusted self-issued certificate. */
    private static int buildChain(X509Certificate target, List<X509Certificate> trusted, List<X509Certificate> untrusted,
            long flags, int depth, List<X509Certificate> chain) {
        chain.add(target);
        boolean partial = (flags & FLAG_PARTIAL_CHAIN) != 0;
        while (true) {
            X509Certificate cur = chain.get(chain.size() - 1);
            if (trusted.contains(cur) && (selfIssued(cur) || partial)) {
                return OK;
            }
            if (selfIssued(cur)) {
                return chain.size() == 1 ? ERR_DEPTH_ZERO_SELF_SIGNED_CERT : ERR_SELF_SIGNED_CERT_IN_CHAIN;
            }
            if (chain.size() > depth + 1) {
                return ERR_CERT_CHAIN_TOO_LONG;
            }
            X509Certificate issuer = findIssuer(cur, trusted, chain);
            if (issuer == null) {
                issuer = findIssuer(cur, untrusted, chain);
            }
            if (issuer == null) {
                return ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY;
            }
            chain.add(issuer);
        }
    }

    /** Host name against the DNS names (a leading "*." label as wildcard), else the CN; IP against IP names. */
    private static int checkId(X509Certificate leaf, VerifyParams p) {
        try {
            Collection<List<?>> sans = leaf.getSubjectAlternativeNames();
            if (sans == null) {
                sans = Collections.emptyList();
            }
            if (p.getHostname() != null) {
                String host = p.getHostname().toLowerCase(Locale.ROOT);
                List<String> names = new ArrayList<String>();
                for (List<?> san : sans) {
                    if (((Integer) san.get(0)) == 2) {
                        names.add(((String) san.get(1)).toLowerCase(Locale.ROOT));
                    }
                }
                if (names.isEmpty()) {
                    for (RDN rdn : X500Name.getInstance(
                            leaf.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN)) {
                        names.add(rdn.getFirst().getValue().toString().toLowerCase(Locale.ROOT));
                    }
                }
                boolean match = false;
                for (String name : names) {
                    match |= name.equals(host) || (name.startsWith("*.") && host.indexOf('.') > 0
                            && host.substring(host.indexOf('.')).equals(name.substring(1)));
                }
                if (!match) {
                    return ERR_HOSTNAME_MISMATCH;
                }
            }
            if (p.getIP() != null) {
                InetAddress ip = InetAddress.getByName(p.getIP());
                for (List<?> san : sans) {
                    if (((Integer) san.get(0)) == 7 && InetAddress.getByName((String) san.get(1)).equals(ip)) {
                        return OK;
                    }
                }
                return ERR_IP_ADDRESS_MISMATCH;
            }
            return OK;
        } catch (Exception e) {
            return p.getIP() != null ? ERR_IP_ADDRESS_MISMATCH : ERR_HOSTNAME_MISMATCH;
        }
    }

    /** The issuer's CRL, signed by it and current at the date, must not list the serial number. */
    private static int checkRevoked(X500Principal issuer, PublicKey issuerKey, BigInteger serial, List<X509CRL> crls, Date date) {
        int error = ERR_UNABLE_TO_GET_CRL;
        for (X509CRL crl : crls) {
            if (!crl.getIssuerX500Principal().equals(issuer)) {
                continue;
            }
            try {
                crl.verify(issuerKey);
            } catch (Exception e) {
                error = ERR_CRL_SIGNATURE_FAILURE;
                continue;
            }
            if (crl.getThisUpdate().after(date)) {
                error = ERR_CRL_NOT_YET_VALID;
            } else if (crl.getNextUpdate() != null && crl.getNextUpdate().before(date)) {
                error = ERR_CRL_HAS_EXPIRED;
            } else {
                return crl.getRevokedCertificate(serial) != null ? ERR_CERT_REVOKED : OK;
            }
        }
        return error;
    }

    /** Signatures, validity and CA constraints of the built chain, by the JDK's PKIX validator. */
    private static int checkPath(List<X509Certificate> chain, long flags, VerifyParams p, Date date) {
        X509Certificate anchor = chain.get(chain.size() - 1);
        try {
            anchor.checkValidity(date);
            if ((flags & FLAG_CHECK_SS_SIGNATURE) != 0 && selfIssued(anchor)) {
                anchor.verify(anchor.getPublicKey());
            }
        } catch (CertificateExpiredException e) {
            return ERR_CERT_HAS_EXPIRED;
        } catch (CertificateNotYetValidException e) {
            return ERR_CERT_NOT_YET_VALID;
        } catch (Exception e) {
            return ERR_CERT_SIGNATURE_FAILURE;
        }
        if (chain.size() == 1) {
            return OK;
        }
        try {
            PKIXParameters params = new PKIXParameters(Collections.singleton(new TrustAnchor(anchor, null)));
            params.setRevocationEnabled(false);
            params.setDate(date);
            params.setExplicitPolicyRequired((flags & FLAG_EXPLICIT_POLICY) != 0);
            params.setAnyPolicyInhibited((flags & FLAG_INHIBIT_ANY) != 0);
            params.setPolicyMappingInhibited((flags & FLAG_INHIBIT_MAP) != 0);
            if (p != null && !p.getPolicies().isEmpty()) {
                params.setInitialPolicies(new HashSet<String>(p.getPolicies()));
            }
            CertificateFactory cf = OpenSSLX509CertificateFactory.jdkFactory();
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(chain.subList(0, chain.size() - 1)), params);
            return OK;
        } catch (CertPathValidatorException e) {
            CertPathValidatorException.Reason r = e.getReason();
            if (r == CertPathValidatorException.BasicReason.EXPIRED) return ERR_CERT_HAS_EXPIRED;
            if (r == CertPathValidatorException.BasicReason.NOT_YET_VALID) return ERR_CERT_NOT_YET_VALID;
            if (r == CertPathValidatorException.BasicReason.INVALID_SIGNATURE) return ERR_CERT_SIGNATURE_FAILURE;
            if (r == CertPathValidatorException.BasicReason.ALGORITHM_CONSTRAINED) return ERR_CERT_SIGNATURE_FAILURE;
            if (r == PKIXReason.NOT_CA_CERT) return ERR_INVALID_CA;
            if (r == PKIXReason.PATH_TOO_LONG) return ERR_PATH_LENGTH_EXCEEDED;
            if (r == PKIXReason.INVALID_KEY_USAGE) return ERR_KEYUSAGE_NO_CERTSIGN;
            if (r == PKIXReason.UNRECOGNIZED_CRIT_EXT) return ERR_UNHANDLED_CRITICAL_EXTENSION;
            if (r == PKIXReason.INVALID_POLICY) return ERR_NO_EXPLICIT_POLICY;
            if (r == PKIXReason.NO_TRUST_ANCHOR || r == PKIXReason.INVALID_NAME) return ERR_UNABLE_TO_GET_ISSUER_CERT_LOCALLY;
            return ERR_UNSPECIFIED;
        } catch (Exception e) {
            return ERR_UNSPECIFIED;
        }
    }

    /** 1 when the attribute certificate's issuer has a current CRL not listing it; else minus the error. */
    public static int X509AT_isNotRevoked(long store, long issuer, long attrCert) {
        Store s = get(store, Store.class);
        X509Certificate issuerCert = get(issuer, X509Certificate.class);
        X509AttributeCertificate ac = get(attrCert, X509AttributeCertificate.class);
        VerifyParams p = s.param;
        Date date = p != null && p.getDate() != null ? p.getDate() : new Date();
        List<X509CRL> crls = new ArrayList<X509CRL>(s.crls);
        loadDirs(s.dirs, new ArrayList<X509Certificate>(), crls);
        int error = checkRevoked(issuerCert.getSubjectX500Principal(), issuerCert.getPublicKey(), ac.getSerialNumber(), crls, date);
        return error == OK ? 1 : -error;
    }
}
