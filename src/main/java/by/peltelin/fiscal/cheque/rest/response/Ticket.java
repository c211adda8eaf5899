package by.peltelin.fiscal.cheque.rest.response;

import by.peltelin.fiscal.cheque.rest.request.Signature;

/**
 * The server's answer to a submitted document: its status (36864 accepted) and the ticket the
 * token takes to remove the document from its queue, Base64, with the server's signature.
 */
public class Ticket {

    private int statusCode;
    private String status;
    private String body;
    private Signature signature;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Signature getSignature() {
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }
}
