/*
 * Read-only view of the fiscal server settings: the trust configuration and seven endpoint URLs.
 */
package by.peltelin.softwarecashdesk.config;

import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalTrustConfig;

public interface FiscalServerConfigInterface {
    FiscalTrustConfig getTrustConfig();

    String getCashDocUrl();

    String getCrlConfigUrl();

    String getCustomDocumentsUrl();

    String getCustomUrl();

    String getEventsUrl();

    String getFiscalDocumentsUrl();

    String getTimeSyncUrl();
}
