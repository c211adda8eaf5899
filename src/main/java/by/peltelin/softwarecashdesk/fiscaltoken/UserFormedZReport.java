/*
 * Token document that also exposes a crypto counter, like UserFormedCheque.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface UserFormedZReport extends TokenDocument {

    long getCryptoCounter();

}
