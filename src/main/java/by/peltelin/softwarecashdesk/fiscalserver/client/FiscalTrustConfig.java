package by.peltelin.softwarecashdesk.fiscalserver.client;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Lists are exposed through unmodifiable views, not copies, so changes to the caller's lists still
 * show through.
 */
public class FiscalTrustConfig {

	public enum RootMode {
		systemRootMode, clientRootMode, clientAndSystemRootMode
	}

	/**
	 * Builder of {@link FiscalTrustConfig}.
	 */
	public static class Builder {
		/**
		 * Starts in systemRootMode with no client roots, so getTrustMode never returns null.
		 */
		private RootMode rootMode = RootMode.systemRootMode;
		private List<X509Certificate> rootStore;
		private List<X509Certificate> certStore;
		private List<X509CRL> crlStore;

		/**
		 * Use only system root store.
		 *
		 * @return builder.
		 */
		public Builder trustSystemStore() {
			// Clears any root list set earlier. The last root-mode call wins.
			rootStore = null;
			rootMode = RootMode.systemRootMode;
			return this;
		}

		/**
		 * Use only client root store.
		 *
		 * @param value
		 *            custom client root store.
		 * @return builder.
		 */
		public Builder clientRootStore(List<X509Certificate> value) {
			// value may be null and is stored as null.
			rootStore = value;
			rootMode = RootMode.clientRootMode;
			return this;
		}

		/**
		 * Use client root store and system root store.
		 *
		 * @param value
		 *            custom client root store.
		 * @return builder.
		 */
		public Builder clientRootStoreWithSystemStore(List<X509Certificate> value) {
			rootStore = value;
			rootMode = RootMode.clientAndSystemRootMode;
			return this;
		}

		/**
		 * Use custom client certificate store.
		 *
		 * @param value
		 *            list of certificates.
		 * @return builder.
		 */
		public Builder clientCertStore(List<X509Certificate> value) {
			// The certificate and CRL stores are independent of root mode and are not reset by the
			// root-mode calls.
			certStore = value;
			return this;
		}

		/**
		 * Use custom client crl store.
		 *
		 * @param value
		 *            list of certificate revocation list.
		 * @return builder.
		 */
		public Builder clientCrlStore(List<X509CRL> value) {
			crlStore = value;
			return this;
		}

		/**
		 * Builds {@link FiscalTrustConfig} with custom parameters.
		 * 
		 * @return {@link FiscalTrustConfig}
		 */
		public FiscalTrustConfig build() {
			// Can be called more than once, and each call wraps whatever lists are currently set.
			return new FiscalTrustConfig(rootMode, rootStore, certStore, crlStore);
		}
	}

	private final FiscalTrustConfig.RootMode rootMode;
	private final List<X509Certificate> clientRootStore;
	private final List<X509Certificate> clientCertStore;
	private final List<X509CRL> clientCrlStore;

	private FiscalTrustConfig(FiscalTrustConfig.RootMode rootMode, List<X509Certificate> clientRootStore, List<X509Certificate> clientCertStore, List<X509CRL> clientCrlStore) {
		this.rootMode = rootMode;
		// A null list stays null, so callers of the getters must check for it.
		this.clientRootStore = clientRootStore != null ? Collections.unmodifiableList(clientRootStore) : null;
		this.clientCertStore = clientCertStore != null ? Collections.unmodifiableList(clientCertStore) : null;
		this.clientCrlStore = clientCrlStore != null ? Collections.unmodifiableList(clientCrlStore) : null;
	}

	/**
	 * Get trust root mode.
	 *
	 * @return root store mode for trust.
	 */
	public FiscalTrustConfig.RootMode getTrustMode() {
		return rootMode;
	}

	/**
	 * Get custom client root store.
	 *
	 * @return custom root store.
	 */
	public List<X509Certificate> getClientRootStore() {
		return clientRootStore;
	}

	/**
	 * Get custom client certificate store.
	 */
	public List<X509Certificate> getClientCertStore() {
		return clientCertStore;
	}

	/**
	 * Get custom client crl store.
	 */
	public List<X509CRL> getClientCrlStore() {
		return clientCrlStore;
	}
}
