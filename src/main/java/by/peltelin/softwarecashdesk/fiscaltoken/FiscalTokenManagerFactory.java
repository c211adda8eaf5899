package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 * Builds the FiscalTokenManager that lists and opens the attached tokens.
 */
public interface FiscalTokenManagerFactory {

    FiscalTokenManager create() throws IllegalStateException;
}
