package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

/**
 * Queue of documents inserted by the token and not yet sent to the server. A document is removed
 * by passing the server's ticket for it to acceptTicket. acceptTicket returns false when nothing
 * was purged. getDocuments(int) lists documents inserted since the one named by startNumber. The
 * FiscalDocument variants are deprecated in favour of the TokenDocument ones.
 */
public interface PurgeableDocumentQueue {

    /**
     * Get Queue of tokenDocuments.
     * @return Enumeration of tokenDocuments inserted in Queue
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Enumeration<TokenDocument> getDocuments() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Get list of tokenDocuments which were inserted in queue since given Document.
     * @param startNumber given TokenDocument
     * @return List of tokenDocuments inserted in Queue
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    List<TokenDocument> getDocuments(int startNumber) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Get Queue of fiscalDocuments.
     * @return Enumeration of FiscalDocuments inserted in Queue
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    @Deprecated
    Enumeration<FiscalDocument> getFiscalDocuments() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Get list of fiscalDocuments which were inserted in queue since given Document.
     * @param startNumber given FiscalDocument
     * @return List of FiscalDocuments inserted in Queue
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    @Deprecated
    List<FiscalDocument> getFiscalDocuments(int startNumber) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Get the number of documents inserted and not yet sent to server.
     * @return count of documents
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    int getDocumentsCount() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Accept (i.e. remove) the document from queue using its ticket.
     * Ticket is obtained from server after document is sent to it.
     * @param ticket given ticket (usually returned from server)
     * @return returns true if document was successfully purged
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    boolean acceptTicket(TokenDocumentTicket ticket) throws IOException, UnpluggedTokenException, TokenException;

}
