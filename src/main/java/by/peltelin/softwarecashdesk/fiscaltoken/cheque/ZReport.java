/*
 * The Z report that DefaultFiscalSoftwareToken.closeShift returns, exposed as a TokenDocument. It
 * holds an id (the token's id bytes in hex), the content bytes, a signature and a date. All values
 * are stored as passed. The signature is null when the token gave no sign, and the date is null
 * when the token gave fewer than six date bytes.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;

/**
 * The report the token forms when a shift is closed, as it stands in the document queue.
 */
public final class ZReport implements TokenDocument {
    private final String id;
    private final byte[] content;
    private final Signature signature;
    private final DocumentDate date;

    public ZReport(String id, byte[] content, Signature signature, DocumentDate date) {
        this.id = id;
        this.content = content;
        this.signature = signature;
        this.date = date;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public byte[] getContent() {
        return content;
    }

    @Override
    public Signature getSignature() {
        return signature;
    }

    @Override
    public DocumentDate getDate() {
        return date;
    }
}
