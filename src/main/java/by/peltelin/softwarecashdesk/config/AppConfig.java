/*
 * Builds the fiscal server settings from one base URL by resolving seven fixed paths against it.
 * The result keeps the client's trust config and is built once in the constructor. The getter
 * always returns that same object.
 */
package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;

import java.net.MalformedURLException;
import java.net.URL;

public class AppConfig implements AppConfigInterface {

    /**
     * Each path starts with "/", so URL resolution replaces the base URL's whole path instead of
     * appending: a base path of /api/ yields the path /cashdoc.
     */
    private static final String CASH_DOC = "/cashdoc";
    private static final String EVENTS = "/events";
    private static final String GETCRL_CONFIG = "/getcrl/config";
    private static final String CUSTOM = "/proxy";
    private static final String TIME_SYNC = "/timesync";
    private static final String DOCUMENTS_FISCAL = "/documents/fiscal";
    private static final String DOCUMENTS_CUSTOM = "/documents/custom";

    private final FiscalServerConfig fiscalServerConfig;

    /**
     * Throws MalformedURLException if the base URL cannot be parsed.
     */
    public AppConfig(FiscalClientConfig fiscalClientConfig) throws MalformedURLException {
        this.fiscalServerConfig = generateFiscalConfig(fiscalClientConfig);

    }

    @Override
    public FiscalServerConfigInterface getFiscalServerConfig() {
        return fiscalServerConfig;
    }

    private FiscalServerConfig generateFiscalConfig(FiscalClientConfig config) throws MalformedURLException {

        URL cashDocUrl = new URL(new URL(config.getUrl()), CASH_DOC);

        URL fiscalDocumentsUrl = new URL(new URL(config.getUrl()), DOCUMENTS_FISCAL);
        URL customDocumentsUrl = new URL(new URL(config.getUrl()), DOCUMENTS_CUSTOM);
        URL eventsUrl = new URL(new URL(config.getUrl()), EVENTS);
        URL crlConfigUrl = new URL(new URL(config.getUrl()), GETCRL_CONFIG);
        // The proxy path fills the customUrl slot of FiscalServerConfig.
        URL crlCustomUrl = new URL(new URL(config.getUrl()), CUSTOM);
        URL timeSyncUrl = new URL(new URL(config.getUrl()), TIME_SYNC);

        // All URLs are Strings passed by position, so swapped arguments still compile; the order
        // must match the FiscalServerConfig constructor.
        return new FiscalServerConfig(config.getTrustConfig(), cashDocUrl.toString(), eventsUrl.toString(), crlConfigUrl.toString(), crlCustomUrl.toString(), timeSyncUrl.toString(), fiscalDocumentsUrl.toString(), customDocumentsUrl.toString());
    }
}
