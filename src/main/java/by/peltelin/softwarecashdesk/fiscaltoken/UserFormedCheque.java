/*
 * Token document that also exposes a crypto counter.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface UserFormedCheque extends TokenDocument {

    long getCryptoCounter();

}
