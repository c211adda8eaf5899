package by.peltelin.softwarecashdesk.fiscalserver.client;

/**
 * A digest the factory creates for a named algorithm.
 */
public interface MessageDigest {
}
