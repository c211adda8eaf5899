/*
 * Wraps a server ticket with an accepted flag to report how a token document was handled. On
 * acceptance the error code is 0 and the message is null.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.facade;

import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;

public final class TokenDocumentTicketFacade implements TokenDocumentTicket {

    private final boolean accept;
    private final Ticket ticket;

    public TokenDocumentTicketFacade(boolean accept, Ticket ticket) {
        this.accept = accept;
        this.ticket = ticket;
    }

    @Override
    public boolean isAccepted() {
        return accept;
    }

    @Override
    public int getErrorCode() {
        // The ticket is consulted only when the document was rejected.
        return accept ? 0 : ticket.getStatusCode();
    }

    @Override
    public String getErrorMessage() {
        return accept ? null : ticket.getStatus();
    }

    public Ticket getTicket() {
        return ticket;
    }
}
