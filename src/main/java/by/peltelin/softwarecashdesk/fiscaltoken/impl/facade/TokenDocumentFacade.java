/*
 * Presents a server request object as a fiscal document. The id, crypto counter, content and
 * signature are read from that object on each call, while the type and date come from the caller
 * and are stored as given.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.util.Base64;

public final class TokenDocumentFacade implements FiscalDocument {

    private final CashDoc cashDoc;
    private final FiscalDocumentType documentType;
    private final DocumentDate date;

    public TokenDocumentFacade(CashDoc cashDoc, FiscalDocumentType documentType, DocumentDate date) {
        this.cashDoc = cashDoc;
        this.documentType = documentType;
        this.date = date;
    }

    @Override
    public String getId() {
        // The id and the crypto counter both come from the same document id part of the request.
        return cashDoc.getDocId().getUniqueId();
    }

    @Override
    public byte[] getContent() {
        // The body is stored as Base64 text and is decoded on every call instead of being cached.
        return Base64.decodeBase64(cashDoc.getDocument().getBody());
    }

    public CashDoc getCashDoc() {
        return cashDoc;
    }

    @Override
    public DocumentDate getDate() {
        return date;
    }

    @Override
    public Signature getSignature() {
        // The signature value is also Base64 text, and it is decoded into a new Signature on each
        // call.
        return new Signature(Base64.decodeBase64(cashDoc.getDocument().getSignature().getValue()));
    }

    @Override
    public long getCryptoCounter() {
        return cashDoc.getDocId().getCounter();
    }

    @Override
    public FiscalDocumentType getType() {
        return documentType;
    }
}
