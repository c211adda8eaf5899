package by.peltelin.fiscal.hidapi.token;

/**
 * The server's answer for a document: the request the token checks and the server's sign over
 * it. Accepting it removes the document from the token's queue.
 */
public interface ITokenDocumentTicket {
    byte[] getRequest();

    byte[] getSign();
}
