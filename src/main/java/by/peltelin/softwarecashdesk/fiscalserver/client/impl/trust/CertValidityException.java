package by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust;

import java.security.cert.CertificateException;

/**
 * A chain that failed the trust check, with its CertVerifyStatus code.
 */
public class CertValidityException extends CertificateException {

    private final int code;

    public CertValidityException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CertValidityException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
