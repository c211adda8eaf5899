/*
 * Holds the trust settings and seven service URLs without change after construction. Each URL is
 * given a trailing "/" in the constructor, so callers can append paths directly. Every getter
 * returns the stored value as is.
 */
package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;

public class FiscalServerConfig implements FiscalServerConfigInterface {

    private final FiscalTrustConfig trustConfig;
    private final String cashDocUrl;
    private final String eventsUrl;
    private final String crlConfigUrl;
    private final String customUrl;
    private final String timeSyncUrl;
    private final String fiscalDocumentsUrl;
    private final String customDocumentsUrl;


    /**
     * Seven String parameters taken by position, so a swapped pair compiles silently; each passes
     * through fixUrlEnding before it is stored.
     */
    public FiscalServerConfig(FiscalTrustConfig trustConfig, String cashDocUrl, String eventsUrl, String crlConfigUrl, String customUrl, String timeSyncUrl, String fiscalDocumentsUrl, String customDocumentsUrl) {
        this.trustConfig = trustConfig;
        this.cashDocUrl = fixUrlEnding(cashDocUrl);
        this.eventsUrl = fixUrlEnding(eventsUrl);
        this.crlConfigUrl = fixUrlEnding(crlConfigUrl);
        this.customUrl = fixUrlEnding(customUrl);
        this.timeSyncUrl = fixUrlEnding(timeSyncUrl);
        this.fiscalDocumentsUrl = fixUrlEnding(fiscalDocumentsUrl);
        this.customDocumentsUrl = fixUrlEnding(customDocumentsUrl);
    }

    @Override
    public FiscalTrustConfig getTrustConfig() {
        return trustConfig;
    }

    @Override
    public String getCustomUrl() {
        return customUrl;
    }

    @Override
    public String getCashDocUrl() {
        return cashDocUrl;
    }

    @Override
    public String getEventsUrl() {
        return eventsUrl;
    }

    @Override
    public String getCrlConfigUrl() {
        return crlConfigUrl;
    }

    @Override
    public String getTimeSyncUrl() {
        return timeSyncUrl;
    }

    @Override
    public String getFiscalDocumentsUrl() {
        return fiscalDocumentsUrl;
    }

    @Override
    public String getCustomDocumentsUrl() {
        return customDocumentsUrl;
    }

    /**
     * Example: ".../cashdoc" becomes ".../cashdoc/", ".../cashdoc/" is kept, an empty string
     * becomes "/", and null stays null, so getters may return null.
     */
    private String fixUrlEnding(String url) {
        if (url != null && !url.endsWith("/")) {
            return url + "/";
        }
        return url;
    }
}
