package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * A pin or puk code was refused, locally or by the token.
 */
public class TokenAuthorizationException extends Exception {

    public TokenAuthorizationException(String message) {
        super(message);
    }

    public TokenAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
