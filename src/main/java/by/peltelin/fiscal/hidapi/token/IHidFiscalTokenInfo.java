package by.peltelin.fiscal.hidapi.token;

import java.util.Date;

/**
 * Token information read from the token's certificate.
 */
public interface IHidFiscalTokenInfo {
    byte[] getCertificate();

    String getDeviceId();

    String getOrganizationName();

    String getUnp();

    String getSerialNumber();

    Date getNotBefore();

    Date getNotAfter();
}
