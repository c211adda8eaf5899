/*
 * Application configuration as seen here; it exposes the fiscal server settings.
 */
package by.peltelin.softwarecashdesk.config;

public interface AppConfigInterface {

    FiscalServerConfigInterface getFiscalServerConfig();
}
