package by.peltelin.fiscal.cheque.rest.request;

/**
 * A document the user formed and the token signed, sent to /documents/custom.
 */
public class UserDoc {

    private DocId docId;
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
