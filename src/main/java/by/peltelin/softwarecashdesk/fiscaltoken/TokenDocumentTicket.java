package by.peltelin.softwarecashdesk.fiscaltoken;

/**
 *  Document ticket class should be implemented as POJO!
 */
public interface TokenDocumentTicket {

    /**
     * Determines if document is accepted by server.
     *
     * @return true if server returned a positive ticket.
     */
    boolean isAccepted();

    /**
     * @return server specific error code.
     * Server supposed to return 0 code for accepted tickets.
     */
    int getErrorCode();

    /**
     * @return server and token specific error message.
     */
    String getErrorMessage();
}
