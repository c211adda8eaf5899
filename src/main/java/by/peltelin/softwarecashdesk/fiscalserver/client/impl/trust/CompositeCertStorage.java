/*
 * Merges several CertStorage sources into one. Each call opens resources from every storage in
 * array order and wraps them in an inner view that concatenates their root, intermediate and CRL
 * lists. Closing the view closes every underlying resource.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CompositeCertStorage implements CertStorage {

    private CertStorage[] certStorages;

    /**
     * With no arguments the array is empty, and every list of the resulting view is empty.
     */
    public CompositeCertStorage(CertStorage ... certStorage) {
        this.certStorages = certStorage;
    }

    @Override
    public CertVerificationResources getCertVerificationResources() throws CertReadException {
        CertVerificationResources[] resources = new CertVerificationResources[certStorages.length];
        for (int i = 0; i < certStorages.length; i++) {
            resources[i] = certStorages[i].getCertVerificationResources();
        }
        return new CompositeCertVerificationResources(resources);
    }

    private class CompositeCertVerificationResources implements CertVerificationResources {
        private CertVerificationResources[] resources;

        public CompositeCertVerificationResources(CertVerificationResources[] resources) {
            this.resources = resources;
        }


        /**
         * Each close failure is swallowed so the remaining resources are still closed.
         */
        @Override
        public void close() {
            for (CertVerificationResources resource : resources) {
                try {
                    resource.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        /**
         * A new list is built on each call, in storage order, skipping sources whose list is null.
         * The result is never null, even when every source returns null, and duplicates across
         * sources are kept.
         */
        @Override
        public List<X509Certificate> getRootCertList() {
            List<X509Certificate> rootCerts = new ArrayList<>();
            for (CertVerificationResources resource : resources) {
                if (resource.getRootCertList() != null) {
                    rootCerts.addAll(resource.getRootCertList());
                }
            }
            return rootCerts;
        }

        /**
         * Built the same way as the root list, so an empty list, not null, stands for no
         * intermediates; the CRL list below follows the same rule.
         */
        @Override
        public List<X509Certificate> getIntermediateCertList() {
            List<X509Certificate> intermediateCerts = new ArrayList<>();
            for (CertVerificationResources resource : resources) {
                if (resource.getIntermediateCertList() != null) {
                    intermediateCerts.addAll(resource.getIntermediateCertList());
                }
            }
            return intermediateCerts;
        }

        @Override
        public List<X509CRL> getCrlList() {
            List<X509CRL> crls = new ArrayList<>();
            for (CertVerificationResources resource : resources) {
                if (resource.getCrlList() != null) {
                    crls.addAll(resource.getCrlList());
                }
            }
            return crls;
        }
    }
}
