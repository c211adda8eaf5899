package by.peltelin.crypto.conscrypt.cert.verify;

import by.peltelin.crypto.conscrypt.AvProvider;
import by.peltelin.crypto.conscrypt.NativeCrypto;
import by.peltelin.crypto.conscrypt.OpenSSLCRLHolder;
import by.peltelin.crypto.conscrypt.OpenSSLCertStack;
import by.peltelin.crypto.conscrypt.OpenSSLCertStore;
import by.peltelin.crypto.conscrypt.OpenSSLCertStoreContext;
import by.peltelin.crypto.conscrypt.OpenSSLX509CRL;
import by.peltelin.crypto.conscrypt.OpenSSLX509Certificate;
import by.peltelin.crypto.conscrypt.OpenSSLX509CertificateHolder;
import by.peltelin.crypto.conscrypt.pkcs7.PKCS7;
import by.peltelin.crypto.conscrypt.x509.x509at.X509AttributeCertificate;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CRL;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Verifies X.509 and attribute certificates with a native store, which holds trusted certificates,
 * CRLs and directories, and a native stack of intermediate certificates. The holder sets keep the
 * Java objects behind those native contexts referenced.
 */
public class CertVerify {
    private OpenSSLCertStore certStore = new OpenSSLCertStore();
    private OpenSSLCertStoreContext storeCtx = new OpenSSLCertStoreContext();
    private OpenSSLCertStack certStack = new OpenSSLCertStack();
    private List<OpenSSLX509CRL> opensslCrls;
    private Set<OpenSSLX509CertificateHolder> trustedCertificates;
    private Set<OpenSSLX509CertificateHolder> certificates;
    private Set<OpenSSLCRLHolder> crls;
    private VerifyParams verifyParams;
    private DirectoryCertPathParameters dirParameters;
    private PKIXBuilderParameters certPathBuildParams;
    private boolean revocationEnabled;
    
    /**
     * Only directories are loaded, so verification relies on them and on VerifyParams; the
     * certificate and CRL sets stay null.
     */
    public CertVerify(DirectoryCertPathParameters directoryParameters, VerifyParams verifyParams) {
        if (directoryParameters == null)
            throw new IllegalArgumentException("DirectoryCertPathParameters cannot be null");
        debug("CertVerify(): setDirectoryCertPathParameters");
        setDirectoryCertPathParameters(directoryParameters);
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    /**
     * Create certificate verifier with PKIXBuilderParameters certification path build parameters.
     * @param certPathBuildParams certification path build parameters.
     * @param verifyParams verification parameters with extended functionality.
     * @throws CertStoreException
     */
    public CertVerify(PKIXBuilderParameters certPathBuildParams, VerifyParams verifyParams) throws CertStoreException {
        if (certPathBuildParams == null)
            throw new IllegalArgumentException("PKIXBuilderParameters certificate path build parameters cannot be null.");
        initWithPKIXParams(certPathBuildParams);
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    /**
     * Create certificate verifier with PKIXBuilderParameters certification path build parameters.
     * Revocation checking is enabled or disabled according to revocationEnabled parameter or to 
     * PKIXBuilderParameters.isRevocationEnabled().
     * @param certPathBuildParams certification path build parameters.
     * @param revocationEnabled force revocation checking.
     * @throws CertStoreException
     */
    public CertVerify(PKIXBuilderParameters certPathBuildParams, boolean revocationEnabled) throws CertStoreException {
        if (certPathBuildParams == null)
            throw new NullPointerException("PKIXBuilderParameters certificate path build parameters cannot be null.");
        initWithPKIXParams(certPathBuildParams);
        VerifyParams verifyParams = new VerifyParams();
        long flags = 0;
        // Either the argument or the parameters can switch revocation on. The field is also set,
        // because verifyAttrCertPath decides its own revocation check from it.
        if (revocationEnabled || this.certPathBuildParams.isRevocationEnabled()) {
            flags |= 0x100cL;
            this.revocationEnabled = true;
        }
        // PKIXBuilderParameters uses -1 for an unlimited length. In that case the depth stays at
        // the VerifyParams default.
        int depth = this.certPathBuildParams.getMaxPathLength();
        if (depth >= 0)
            verifyParams.setDepth(depth);
        if (this.certPathBuildParams.isAnyPolicyInhibited())
            flags |= 0x200L;
        if (this.certPathBuildParams.isExplicitPolicyRequired())
            flags |= 0x100L;
        if (this.certPathBuildParams.isPolicyMappingInhibited())
            flags |= 0x400L;
        // The set is empty when any policy is acceptable, and then no policy is added.
        for (String policy : this.certPathBuildParams.getInitialPolicies())
            verifyParams.addPolicy(policy);
        // A null date is fixed to the construction time. Later verifications reuse that instant
        // rather than the time of each call.
        Date date = this.certPathBuildParams.getDate();
        if (date == null)
            verifyParams.setDate(new Date());
        else
            verifyParams.setDate(date);
        // Flags are set only after every bit is collected. setVerifyParams then passes the
        // finished params to the native store.
        verifyParams.setFlags(flags);
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    /**
     * Create certificate verifier with trusted root certificate to check between.
     * @param ca trusted root certificate.
     */
    public CertVerify(X509Certificate ca){
        if (ca == null)
            throw new IllegalArgumentException("X509Certificate authority certificate cannot be null.");
        // The CA is added to the trusted store, with default verification parameters.
        List<X509Certificate> certs = Arrays.asList(ca);
        setTrustedCertificates(certs);
        setVerifyParams(new VerifyParams());
    }

    /**
     * Create certificate verifier with intermediate certificate list and CRL list to check between.
     * @param certs intermediate certificate list.
     * @param crls CRL list.
     * @param verifyParams verification parameters.
     */
    public CertVerify(Collection<? extends X509Certificate> certs, Collection<? extends X509CRL> crls, VerifyParams verifyParams){
        // A null collection is skipped, and the matching field stays null.
        if (certs != null) {
            debug("CertVerify(): setCertificates, len=" + certs.size());
            setCertificates(certs);
        }
        if (crls != null) {
            debug("CertVerify(): setCRLs, len=" + crls.size());
            setCRLs(crls);
        }
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    /**
     * Create certificate verifier with intermediate certificate array and CRL array to check between.
     * @param certs intermediate certificate array.
     * @param crls CRL array.
     * @param verifyParams verification parameters.
     */
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, VerifyParams verifyParams){
        initObjects(certs, crls, null);
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    /**
     * Create certificate verifier with intermediate certificate array, CRL array and trusted root 
     * certificate array to check against.
     * @param certs intermediate certificate array.
     * @param crls CRL array.
     * @param trusted trusted root certificate array.
     * @param verifyParams verification parameters.
     */
    public CertVerify(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted, VerifyParams verifyParams) {
        initObjects(certs, crls, trusted);
        debug("CertVerify(): setVerifyParams");
        setVerifyParams(verifyParams);
    }

    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    /**
     * Enable or disable revocation checking.
     * @param revocationEnabled <code>true</code> to enable revocation checking.
     */
    public void setRevocationEnabled(boolean revocationEnabled) {
        this.revocationEnabled = revocationEnabled;
    }

    private void initWithPKIXParams(PKIXBuilderParameters certPathBuildParams) throws CertStoreException {
        // The parameters are cloned so later changes by the caller do not reach this verifier.
        // getCertPathBuildParams hands out a clone for the same reason.
        this.certPathBuildParams = (PKIXBuilderParameters) certPathBuildParams.clone();
        Collection<Certificate> certs = new HashSet<Certificate>();
        Collection<Certificate> trustCerts = new HashSet<Certificate>();
        Collection<CRL> crls = new HashSet<CRL>();

        debug("CertVerify(): certPathBuildParams.getCertStores() start");
        for (CertStore cs : this.certPathBuildParams.getCertStores()) {
            debug("CertVerify(): certs.addAll");
            // A null selector makes CertStore return every certificate and CRL. The HashSets drop
            // entries that are equal across several stores.
            certs.addAll(cs.getCertificates(null));
            debug("CertVerify(): crls.addAll");
            crls.addAll(cs.getCRLs(null));
        }
        debug("CertVerify(): certPathBuildParams.getCertStores() finish");

        debug("CertVerify(): certPathBuildParams.getTrustAnchors() start");
        // Anchors are taken only through getTrustedCert. An anchor built from a name and key
        // yields null here and is skipped.
        for (TrustAnchor ta : certPathBuildParams.getTrustAnchors()) {
            if (ta.getTrustedCert() != null)
                trustCerts.add(ta.getTrustedCert());
        }
        debug("CertVerify(): certPathBuildParams.getTrustAnchors() finish");

        initObjects(certs, crls, trustCerts);
    }

    private void initObjects(X509Certificate[] certs, X509CRL[] crls, X509Certificate[] trusted) {
        if (certs != null) {
            debug("CertVerify(): setCertificates, len=" + certs.length);
            setCertificates(certs);
        }
        if (trusted != null) {
            debug("CertVerify(): setTrustedCertificates, len=" + trusted.length);
            setTrustedCertificates(trusted);
        }
        if (crls != null) {
            debug("CertVerify(): setCRLs, len=" + crls.length);
            setCRLs(crls);
        }
    }

    private void initObjects(Collection<? extends Certificate> certs, Collection<? extends CRL> crls, Collection<? extends Certificate> trusted) {
        if (certs != null) {
            debug("CertVerify(): setCertificates, size=" + certs.size());
            setCertificates(certs);
        }
        if (trusted != null) {
            debug("CertVerify(): setTrustedCertificates, size=" + trusted.size());
            setTrustedCertificates(trusted);
        }
        if (crls != null) {
            debug("CertVerify(): setCRLs, size=" + crls.size());
            setCRLs(crls);
        }
    }

    /**
     * Set verification extended parameters.
     * @param verifyParams verification parameters.
     */
    private void setVerifyParams(VerifyParams verifyParams) {
        if (verifyParams == null)
            throw new IllegalArgumentException("VerifyParams == null");
        this.verifyParams = verifyParams;
        // The native store takes the params once here. Any later change to the VerifyParams object
        // applies only as far as the native side shares its ctx.
        NativeCrypto.X509_STORE_set1_param(certStore.getNativeRef(), verifyParams.ctx);
    }

    private void setDirectoryCertPathParameters (DirectoryCertPathParameters dirParams) {
        dirParameters = dirParams.clone();

        if ((dirParameters != null) && (dirParameters.getDirectories() != null))
            for(final String dir: dirParameters.getDirectories())
                NativeCrypto.X509_STORE_load_locations(certStore.getNativeRef(), null, dir);
    }

    /**
     * Add trusted certificate to certificate store.
     * @param certificate trusted certificate.
     */
    private OpenSSLX509CertificateHolder addTrustedCert(final Certificate certificate) {
        try {
            // An argument that is not an X509Certificate fails the cast with ClassCastException.
            // An encoding failure becomes IllegalArgumentException.
            OpenSSLX509CertificateHolder h = OpenSSLX509CertificateHolder.getCertificateHolder((X509Certificate)certificate);
            trustedCertificates.add(h);
            // The holder stays in trustedCertificates for the verifier's lifetime, so the Java
            // object behind the native context stays referenced. It is touched again after the
            // native call so it remains reachable until that call returns.
            NativeCrypto.X509_STORE_add_cert(certStore.getNativeRef(), h.getContext());
            h.dummyTouch();
            return h;
        } catch (final CertificateEncodingException e) {
            throw new IllegalArgumentException("Can not parse certificate", e);
        }
    }

    /**
     * Set trusted certificates list to check intermediate certificates against.
     * @param certificates list of the trusted root certificates.
     */
    private void setTrustedCertificates(Collection<? extends Certificate> certificates) {
        if (certificates != null) {
            trustedCertificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.size());
            for (final Certificate cert : certificates) {
                addTrustedCert(cert);
            }
        }
    }
    
    /**
     * Set trusted certificates array to check intermediate certificates against.
     * @param certificates array of the trusted root certificates.
     */
    private void setTrustedCertificates(Certificate[] certificates) {
        if (certificates != null) {
            trustedCertificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.length);
            for (final Certificate cert : certificates) {
                addTrustedCert(cert);
            }
        }
    }
    
    /**
     * Add intermediate certificate to verification stack.
     * @param cert intermediate certificate.
     */
    private OpenSSLX509CertificateHolder addCertificate(final Certificate cert) {
        try {
            OpenSSLX509CertificateHolder h = OpenSSLX509CertificateHolder.getCertificateHolder((X509Certificate)cert);
            // The native stack receives every entry, including repeats, in input order, even when
            // the set already holds an equal holder.
            NativeCrypto.sk_X509_push(certStack.getNativeRef(), h.getContext());
            certificates.add(h);
            h.dummyTouch();
            return h;
        } catch (final CertificateEncodingException e) {
            throw new IllegalArgumentException("Can not parse certificate", e);
        }
    }

    /**
     * Set intermediate certificate list to verification stack.
     * @param certificates intermediate certificate list.
     */
    private void setCertificates(Collection<? extends Certificate> certificates) {
        if (certificates != null) {
            // These setters run only during construction. They replace the Java set but only
            // append to the native stack and store, which are never cleared.
            this.certificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.size());
            for (final Certificate cert : certificates) {
                addCertificate(cert);
            }
        }
    }
    
    /**
     * Set intermediate certificate array to verification stack.
     * @param certificates intermediate certificate array.
     */
    private void setCertificates(Certificate[] certificates) {
        if (certificates != null) {
            this.certificates = new HashSet<OpenSSLX509CertificateHolder>(certificates.length);
            for (final Certificate cert : certificates) {
                addCertificate(cert);
            }
        }
    }
    
    /**
     * Add CRL to verification store.
     * @param crl CRL to add.
     */
    private void addCRL(CRL crl) {
        // An OpenSSLX509CRL goes to the store with its own context and is kept in opensslCrls. Any
        // other CRL must be an X509CRL, otherwise the cast fails, and it is converted to a holder
        // kept in crls.
        if (crl instanceof OpenSSLX509CRL) {
            opensslCrls.add((OpenSSLX509CRL)crl);
            NativeCrypto.X509_STORE_add_crl(certStore.getNativeRef(), ((OpenSSLX509CRL)crl).getContext());
        } else {
            OpenSSLCRLHolder h = OpenSSLCRLHolder.getCRLHolder((X509CRL)crl);
            crls.add(h);
            NativeCrypto.X509_STORE_add_crl(certStore.getNativeRef(), h.getContext());
        }
    }

    /**
     * Set CRL list to verification store.
     * @param crls CRL list.
     */
    private void setCRLs(Collection<? extends CRL> crls) {
        if (crls != null) {
            this.crls = new HashSet<OpenSSLCRLHolder>(crls.size());
            opensslCrls = new LinkedList<OpenSSLX509CRL>();
            for (final CRL crl : crls) {
                addCRL(crl);
            }
        }
    }

    /**
     * Set CRL array to verification store.
     * @param crls CRL array.
     */
    private void setCRLs(CRL[] crls){
        if (crls != null) {
            this.crls = new HashSet<OpenSSLCRLHolder>(crls.length);
            opensslCrls = new LinkedList<OpenSSLX509CRL>();
            for (final CRL crl : crls) {
                addCRL(crl);
            }
        }
    }

    public VerifyParams getVerifyParams() {
        return verifyParams;
    }

    public Collection<? extends X509Certificate> getTrustedCertificates() {
        return trustedCertificates == null ? null : Collections.unmodifiableCollection(trustedCertificates);
    }

    /**
     * This returns only CRLs that were converted to holders. CRLs given as OpenSSLX509CRL are not
     * part of this view.
     */
    public Collection<? extends X509CRL> getCRLs() {
        return crls == null ? null : Collections.unmodifiableCollection(crls);
    }

    public DirectoryCertPathParameters getDirectoryCertPathParameters() {
        return dirParameters == null ? null : dirParameters.clone();
    }

    public PKIXBuilderParameters getCertPathBuildParams() {
        if (certPathBuildParams == null)
            return null;
        else
            return (PKIXBuilderParameters)certPathBuildParams.clone();
    }

    /**
     * Verify certificate for certification path.
     * @param cert certificate to check.
     * @param pkcs7 optional PKCS7 whose certificates are added as intermediates, may be null.
     * @return verification result.
     * @throws InvalidAlgorithmParameterException
     */
    public CertVerifyResult verify(X509Certificate cert, PKCS7 pkcs7)
            throws InvalidAlgorithmParameterException {
        if (cert == null)
            throw new IllegalArgumentException("X509Certificate certificate cannot be null.");
        // A fresh untrusted stack is built for each call, so PKCS7 certificates never land in the
        // shared certStack. Stored intermediates come first, then the PKCS7 certificates, in their
        // original order.
        long x509Stack = NativeCrypto.sk_X509_new();
        try {
            final OpenSSLX509CertificateHolder certHolder = OpenSSLX509CertificateHolder.getCertificateHolder(cert);
            int n = NativeCrypto.sk_X509_num(certStack.getNativeRef());
            for (int i = 0; i < n; i++) {
                final long item =  NativeCrypto.sk_X509_value(certStack.getNativeRef(), i);
                NativeCrypto.sk_X509_push(x509Stack, item);
            }
            if (pkcs7 != null) {
                final long pkcs7CertStack = NativeCrypto.PKCS7_get_certificates(pkcs7.getPKCS7Context());
                int m = NativeCrypto.sk_X509_num(pkcs7CertStack);
                for (int i = 0; i < m; i++) {
                    final long item =  NativeCrypto.sk_X509_value(pkcs7CertStack, i);
                    NativeCrypto.sk_X509_push(x509Stack, item);
                }
            }
            int errCode = NativeCrypto.X509_STORE_CTX_init(storeCtx.getNativeRef(), certStore.getNativeRef(),
                    certHolder.getContext(), x509Stack);
            // If the context cannot be initialised, the non-positive code itself is the result,
            // with zero taken as code 1 (unspecified), and no path or anchor is set.
            if (errCode <= 0) {
                return new CertVerifyResult(errCode == 0 ? 1 : errCode, new Date());
            }
            errCode = NativeCrypto.X509_verify_cert(storeCtx.getNativeRef());
            if (errCode <= 0) {
                // The return value only signals failure, so the reason is read from the context.
                // fillResult still reports whatever chain was built before the failure.
                errCode = NativeCrypto.X509_STORE_CTX_get_error(storeCtx.getNativeRef());
                NativeCrypto.X509_verify_cert_error_string(errCode);
                return fillResult(new CertVerifyResult(errCode, new Date()));
            }
            if (pkcs7 != null)
                pkcs7.getPKCS7Context().dummyTouch();
            certHolder.dummyTouch();
            // This check runs only after native verification succeeded, and it returns without a
            // path or anchor.
            if (certHolder.getVersion() == 999) {
                return new CertVerifyResult(999, new Date());
            }
            final CertVerifyResult cvr = new  CertVerifyResult(0, new Date());
            fillResult(cvr);
            verifyParams.dummyTouch();
            return cvr;
        } catch(final CertificateEncodingException e) {
            throw new IllegalArgumentException("Can not parse certificate", e);
        } catch (final CertificateException e) {
            throw new IllegalArgumentException("Can not prepare certification path", e);
        } catch (final NoSuchProviderException e) {
            throw new IllegalArgumentException("Can not find registered AvProvider", e);
        } finally {
            // storeCtx is one object shared by every call and is reset here on every exit path.
            // Because of this, one instance must not run verify from two threads at once.
            NativeCrypto.X509_STORE_CTX_cleanup(storeCtx.getNativeRef());
            dummyTouch();
            // Only the stack itself is freed here. The certificates in it are still owned by
            // certStack or by the PKCS7, which is why they were pushed without being duplicated.
            NativeCrypto.sk_X509_free(x509Stack);
        }
    }
    
    private CertVerifyResult fillResult(CertVerifyResult cvr) throws CertificateException, NoSuchProviderException {
        TrustAnchor trustAnchor = null;
        final ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();
        // The chain belongs to storeCtx and is released by the cleanup in verify. Every entry is
        // therefore duplicated before it is wrapped.
        long chainCtx = NativeCrypto.X509_STORE_CTX_get_chain(storeCtx.getNativeRef());
        if (chainCtx != 0) {
            int num = NativeCrypto.sk_X509_num(chainCtx);
            if (num > 0) {
                // The last chain entry becomes the trust anchor and the rest become the path,
                // starting with the target. For example, a chain of three [leaf, intermediate,
                // root] gives the path [leaf, intermediate] and the anchor root. A chain of one
                // gives an empty path. An empty or absent chain gives an empty path and a null
                // anchor.
                for (int i = 0; i < num - 1; i++) {
                    long certRef =  NativeCrypto.sk_X509_value(chainCtx, i);
                    final OpenSSLX509Certificate copy = new OpenSSLX509Certificate(NativeCrypto.X509_dup(certRef));
                    copy.dummyTouch();
                    certificates.add(copy);
                }
                long trustRef =  NativeCrypto.sk_X509_value(chainCtx, num - 1);
                final OpenSSLX509Certificate trustCopy = new OpenSSLX509Certificate(NativeCrypto.X509_dup(trustRef));
                trustCopy.dummyTouch();
                trustAnchor = new TrustAnchor(trustCopy, null);
            }
        }
        // This needs a provider registered as "AvAndroidProvider". If none is found, verify turns
        // the NoSuchProviderException into an IllegalArgumentException.
        CertificateFactory cf = CertificateFactory.getInstance("X.509", "AvAndroidProvider");
        CertPath certPath = cf.generateCertPath(certificates);
        cvr.setCertPath(certPath);
        cvr.setTrustAnchor(trustAnchor);
        
        return cvr;
    }
    
    /**
     * Touches every object whose native context was handed to the store, stack or context, so each
     * stays reachable until this point.
     */
    private void dummyTouch() {
        if (opensslCrls != null)
            for (OpenSSLX509CRL crl : opensslCrls) {
                crl.dummyTouch();
            }
        if (certificates != null)
            for(final OpenSSLX509CertificateHolder holder : certificates)
                holder.dummyTouch();
        if (trustedCertificates != null)
            for(final OpenSSLX509CertificateHolder holder : trustedCertificates)
                holder.dummyTouch();
        certStack.dummyTouch();
        certStore.dummyTouch();
        storeCtx.dummyTouch();
    }

    /**
     * Verify certificate for certification path.
     * @param cert certificate to check.
     * @return verification result.
     * @throws InvalidAlgorithmParameterException
     */
    public CertVerifyResult verify(X509Certificate cert)
            throws InvalidAlgorithmParameterException {
        return verify(cert, null);
    }
    
    /**
     * Verify attribute certificate for certification path.
     * @param cert attribute certificate to check.
     * @param date date for verification.
     * @return verification result.
     * @throws InvalidAlgorithmParameterException
     */
    private CertVerifyResult verifyAttrCertPath(X509AttributeCertificate cert, Date date)
            throws InvalidAlgorithmParameterException {
        try {
            // Validity against date is checked first, so an out-of-range certificate returns code
            // 9 or 10 before any path work.
            cert.checkValidity(date);
        } catch (CertificateNotYetValidException e) {
            return new CertVerifyResult(9, date, e);
        } catch (CertificateExpiredException e) {
            return new CertVerifyResult(10, date, e);
        }
        
        // Owner and issuer are searched only among the intermediate certificates, not in the
        // trusted set or the directories. The first match wins for each, and one certificate may
        // fill both roles.
        int n = NativeCrypto.sk_X509_num(certStack.getNativeRef());
        OpenSSLX509Certificate ownerCert = null;
        OpenSSLX509Certificate attrIssuerCert = null;
        X509CertSelector attrSelector = new X509CertSelector();
        attrSelector.setAttributeCertificate(cert);
        for (int i = 0; i < n; i++) {
            final long curCertH =  NativeCrypto.sk_X509_value(certStack.getNativeRef(), i);
            final OpenSSLX509Certificate curCert = new OpenSSLX509Certificate(NativeCrypto.X509_dup(curCertH));
            if ((ownerCert == null) && (attrSelector.matchAttributeCertificate(curCert))) {
                ownerCert = curCert;
            }
            if ((attrIssuerCert == null) && (attrSelector.matchAttributeCertificateIssuer(curCert))) {
                attrIssuerCert = curCert;
            }
        }
        
        // owner or issuer certificate not found among the intermediate certificates
        if ((ownerCert == null) || (attrIssuerCert == null))
            return new CertVerifyResult(2, date);
        
        // These path checks use the store's VerifyParams rather than date.
        CertVerifyResult res = verify(ownerCert);
        if (!res.isCertValid()) {
            return res;
        }

        res = verify(attrIssuerCert);
        if (!res.isCertValid()) {
            return res;
        }
        
        if (isRevocationEnabled()) {
            // A non-positive native result means failure and is negated into the result code. For
            // example, -5 is reported as code 5, and 0 as code 1 (unspecified).
            int errorCode = NativeCrypto.X509AT_isNotRevoked(certStore.getNativeRef(), attrIssuerCert.getContext(), cert.getContext());
            if (errorCode <= 0) {
                NativeCrypto.X509_verify_cert_error_string(-errorCode);
                return new CertVerifyResult(errorCode == 0 ? 1 : -errorCode, date);
            }
        }
        // The signature is checked last. Any exception from it is reported as code 7 together with
        // the cause.
        try {
            cert.verify(attrIssuerCert.getPublicKey());
        } catch (Exception e) {
            return new CertVerifyResult(7, date, e);
        }
        attrIssuerCert.dummyTouch();
        dummyTouch();
        verifyParams.dummyTouch();
        return new CertVerifyResult(0, new Date());
    }
    
    /**
     * Verify attribute certificate for certification path with current date.
     * @param attrCert attribute certificate to check.
     * @return verification result.
     * @throws InvalidAlgorithmParameterException
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert)
            throws InvalidAlgorithmParameterException {
        if (attrCert == null)
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        return verifyAttrCertPath(attrCert, new Date());
    }

    /**
     * Verify attribute certificate for certification path with date.
     * @param attrCert attribute certificate to check.
     * @param date the date to check.
     * @return verification result.
     * @throws InvalidAlgorithmParameterException
     */
    public CertVerifyResult verify(X509AttributeCertificate attrCert, Date date)
            throws InvalidAlgorithmParameterException {
        if (attrCert == null)
            throw new NullPointerException("X509Certificate certificate cannot be null.");
        return verifyAttrCertPath(attrCert, date);
    }

    private static void debug(String message) {
        AvProvider.debug("CertVerify: " + message);
    }

    private static void debug(String message, Throwable e) {
        AvProvider.debug("CertVerify: " + message, e);
    }
}
