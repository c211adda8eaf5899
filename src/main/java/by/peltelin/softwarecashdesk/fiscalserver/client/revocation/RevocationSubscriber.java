/*
 * The callback through which the revocation service delivers each event.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.revocation;

public interface RevocationSubscriber {

    void onRevocationServiceEvent(RevocationEvent event);
}
