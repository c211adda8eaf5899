/*
 * Unchecked exception that carries a message and an underlying cause, so callers need not declare
 * it.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public class DeviceIterationException extends RuntimeException {

    public DeviceIterationException(String message, final Throwable cause) {
        super(message, cause);
    }

}
