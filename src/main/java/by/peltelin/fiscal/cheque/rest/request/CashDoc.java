/*
 * Pairs a token document's id with its signed body. On reading, Jackson picks the Document
 * subclass from the "type" name inside the document object, and on writing it adds that name back.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A cheque or report sent to /cashdoc. The kind of the document travels in its "type" field.
 */
public class CashDoc {

    private DocId docId;

    /**
     * The "type" property sits inside the document object, not beside docId. A name outside these
     * six, or a missing name, makes reading fail.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = CashDocSale.class, name = "sale"),
            @JsonSubTypes.Type(value = CashDocDeposit.class, name = "deposit"),
            @JsonSubTypes.Type(value = CashDocWithdraw.class, name = "withdraw"),
            @JsonSubTypes.Type(value = CashDocMoneyBack.class, name = "moneyback"),
            @JsonSubTypes.Type(value = CashDocRollback.class, name = "rollback"),
            @JsonSubTypes.Type(value = CashDocZReport.class, name = "zreport")
    })
    private Document document;

    public DocId getDocId() {
        return docId;
    }

    public void setDocId(DocId docId) {
        this.docId = docId;
    }

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
