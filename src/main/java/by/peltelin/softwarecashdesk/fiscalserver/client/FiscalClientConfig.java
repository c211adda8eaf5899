/*
 * Pairs the base server URL with a trust configuration; AppConfig resolves its endpoint paths
 * against this URL.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client;

public class FiscalClientConfig {

    private final String url;

    private final FiscalTrustConfig trustConfig;

    /**
     * Uses a trust config built with Builder defaults, which selects the system root store only.
     */
    public FiscalClientConfig(String url) {
        this(url, new FiscalTrustConfig.Builder().build());
    }

    /**
     * Only the URL is checked: null or empty throws, while a null trustConfig is stored as is.
     */
    public FiscalClientConfig(String url, FiscalTrustConfig trustConfig) {
        if (url == null || url.isEmpty())
            throw new IllegalArgumentException("url can't be empty");

        this.url = url;
        this.trustConfig = trustConfig;
    }

    public String getUrl() {
        return url;
    }

    public FiscalTrustConfig getTrustConfig() {
        return trustConfig;
    }
}
