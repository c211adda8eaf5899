/*
 * Shared base for user-formed document views. It keeps a user document and a date supplied by the
 * caller, and derives the id, content and signature from the document on each call.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.util.Base64;

public abstract class UserFormedTokenDocumentFacade implements TokenDocument {

    protected final UserDoc doc;
    protected final DocumentDate date;

    public UserFormedTokenDocumentFacade(UserDoc doc, DocumentDate date) {
        this.doc = doc;
        this.date = date;
    }

    public UserDoc getDoc() {
        return doc;
    }

    @Override
    public String getId() {
        return doc.getDocId().getUniqueId();
    }

    @Override
    public byte[] getContent() {
        // The body is decoded from Base64 on every call.
        return Base64.decodeBase64(doc.getDocument().getBody());
    }

    @Override
    public Signature getSignature() {
        // The signature value is decoded from Base64 into a new Signature on each call.
        return new Signature(Base64.decodeBase64(doc.getDocument().getSignature().getValue()));
    }

    @Override
    public DocumentDate getDate() {
        return date;
    }
}
