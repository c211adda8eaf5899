/*
 * Presents a fiscal user document as a user-formed cheque. The base class supplies the id,
 * content, signature and date, and this class adds the crypto counter.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.UserFormedCheque;

public final class UserFormedChequeFacade extends UserFormedTokenDocumentFacade implements UserFormedCheque {

    public UserFormedChequeFacade(FiscalUserDoc doc, DocumentDate date) {
        super(doc, date);
    }

    @Override
    public long getCryptoCounter() {
        return doc.getDocId().getCounter();
    }
}
