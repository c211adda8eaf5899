package by.peltelin.softwarecashdesk.fiscalserver.client.ca;

import by.peltelin.softwarecashdesk.fiscalserver.client.impl.trust.CertVerifyStatus;

import java.security.cert.CertificateException;

/**
 * A certificate that failed verification. The code is a CertVerifyStatus value or a code the
 * caller chose; without a message, the status text of the code (or the cause's message) is used.
 */
public class CertificateVerificationException extends CertificateException {

    private final int errorCode;

    public CertificateVerificationException(int errorCode) {
        this(errorCode, CertVerifyStatus.convertVerifyStatusToString(errorCode));
    }

    public CertificateVerificationException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CertificateVerificationException(int errorCode, Throwable cause) {
        this(errorCode, cause.getMessage() != null ? cause.getMessage() : CertVerifyStatus.convertVerifyStatusToString(errorCode), cause);
    }

    public CertificateVerificationException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
