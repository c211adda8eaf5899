package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The token, or a check made on its behalf, refused an operation. The code is the token's status
 * byte, or one the caller chose (e.g. 3000 + N for a blocked cash box); the message is the
 * cause's.
 */
public class TokenException extends Exception {
    private final int errorCode;

    public TokenException(Throwable cause, int errorCode) {
        super(cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
