package by.peltelin.fiscal.cheque.rest.request;

/**
 * A document body as the token formed it, Base64, with the token's signature over it.
 */
public class Document {

    private String body;
    private Signature signature;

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
