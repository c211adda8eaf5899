package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.List;
import java.util.Objects;

/**
 * Where the downloaded CRLs are kept, one per key; put replaces the CRL stored under the key.
 */
public interface CrlStorageFacility {

    X509CRL put(CrlKey key, byte[] crl) throws IOException, CRLException;

    List<X509CRL> getAll();

    /**
     * A key given by its plain value, such as the label of the CRL.
     */
    final class SimpleCrlKey implements CrlKey {

        private final String value;

        public SimpleCrlKey(String value) {
            this.value = value;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SimpleCrlKey)) return false;
            return Objects.equals(value, ((SimpleCrlKey) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }
}
