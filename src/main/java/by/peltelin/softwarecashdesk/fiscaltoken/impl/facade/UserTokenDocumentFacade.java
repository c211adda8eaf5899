/*
 * Presents a user document as a custom document. The document id's counter is exposed here as the
 * document counter instead of as a crypto counter.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.CustomDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;

public final class UserTokenDocumentFacade
        extends UserFormedTokenDocumentFacade implements CustomDocument {

    public UserTokenDocumentFacade(UserDoc doc, DocumentDate date) {
        super(doc, date);
    }

    @Override
    public long getDocumentCounter() {
        return doc.getDocId().getCounter();
    }
}
