package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * The token is not plugged in, or was pulled out while it was used.
 */
public class UnpluggedTokenException extends Exception {

    public UnpluggedTokenException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
