/*
 * Lists the available token devices and opens one, either as a fiscal token or as a programmable
 * token. Each open method takes a TokenDeviceInfo, such as one from the listed devices, and may
 * throw any Exception.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

public interface FiscalTokenManager {

    Iterable<TokenDeviceInfo> getDeviceInfoList();

    FiscalSoftwareToken openFiscalToken(TokenDeviceInfo deviceInfo) throws Exception;

    ProgrammableToken openProgrammableToken(TokenDeviceInfo deviceInfo) throws Exception;
}
