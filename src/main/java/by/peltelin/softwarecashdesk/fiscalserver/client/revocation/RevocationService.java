package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

/**
 * Keeps the CRLs current in the background and tells its subscribers how the downloads go.
 */
public interface RevocationService {

    void start();

    void stop();

    void subscribe(RevocationSubscriber subscriber);

    void unsubscribe(RevocationSubscriber subscriber);
}
