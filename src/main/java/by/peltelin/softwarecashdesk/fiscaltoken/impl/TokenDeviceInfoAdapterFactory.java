/*
 * Builds a TokenDeviceInfo from an existing one together with the manager it belongs to.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.FiscalTokenManager;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;

public interface TokenDeviceInfoAdapterFactory {

    TokenDeviceInfo create(TokenDeviceInfo original, FiscalTokenManager tokenManager);

}
