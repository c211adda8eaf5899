/*
 * Shape shared by all queued token documents: id, content bytes, signature and date.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface TokenDocument {

    String getId();

    byte[] getContent();

    Signature getSignature();

    DocumentDate getDate();
}
