package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The device is not one this manager can open as a token.
 */
public class UnsupportedTokenTypeException extends Exception {

    public UnsupportedTokenTypeException(String message) {
        super(message);
    }
}
