package by.peltelin.fiscal.hidapi.token;

/**
 * The token answered a command with a non-zero status byte; the status is kept as the code.
 */
public class FiscalTokenException extends Exception {
    private final int code;

    public FiscalTokenException(int code) {
        super("Token error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public boolean isErrorFor(int errorCode) {
        return code == errorCode;
    }
}
