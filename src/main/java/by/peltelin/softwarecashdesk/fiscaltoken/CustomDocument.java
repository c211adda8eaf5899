/*
 * Token document that also exposes a numeric document counter.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface CustomDocument extends TokenDocument {
    long getDocumentCounter();
}
