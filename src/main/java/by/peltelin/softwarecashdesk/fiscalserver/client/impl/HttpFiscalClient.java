/*
 * Sends cash documents and user documents to a fiscal server through an HttpRepository,
 * marshalling them with ObjectMarshaller, and wraps the resulting ticket in a facade. A server
 * reply may carry a ticket in the body, a Location header, or both. A ticket with a final status
 * is returned at once; otherwise the client polls the Location, sleeping getTicketTimeout ms
 * before each poll, for at most attemptsToGetTicket polls. Device events are converted to
 * CashDeskEvent and checked for a 200 or 201 reply, while time sync and raw requests are passed on
 * to other code.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.event.request.CashDeskEvent;
import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClient;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedTokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

class HttpFiscalClient implements FiscalClient {

    /**
     * Defaults: up to 5 polls with a 2000 ms sleep before each, so at most about 10 seconds of
     * sleeping per document.
     */
    private static final int ATTEMPTS_TO_GET_TICKET = 5;
    private static final int GET_TICKET_TIMEOUT_MILLIS = 2000;

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;
    private final long getTicketTimeout;
    private final int attemptsToGetTicket;

    public HttpFiscalClient(HttpRepository repository, ObjectMarshaller marshaller) {
        this(repository, marshaller, GET_TICKET_TIMEOUT_MILLIS, ATTEMPTS_TO_GET_TICKET);
    }

    /**
     * Because tryToGetAcceptedTicket uses a do-while, an attemptsToGetTicket of 0 or less still
     * performs one poll.
     */
    public HttpFiscalClient(HttpRepository repository, ObjectMarshaller marshaller, long getTicketTimeout, int attemptsToGetTicket) {
        this.repository = repository;
        this.marshaller = marshaller;
        this.getTicketTimeout = getTicketTimeout;
        this.attemptsToGetTicket = attemptsToGetTicket;
    }

    @Override
    public FiscalDocumentTicket submitDocument(FiscalDocument document) throws IOException {
        Ticket ticket;
        // Only the two facade types are accepted; any other type, or null, throws
        // IllegalArgumentException before any request is made.
        if (document instanceof TokenDocumentFacade) {
            ticket = submitDocument(((TokenDocumentFacade) document).getCashDoc());
        } else if (document instanceof UserFormedTokenDocumentFacade) {
            ticket = submitUserDocument(((UserFormedTokenDocumentFacade) document).getDoc());
        } else {
            throw new IllegalArgumentException(String.format("Invalid document type %s", document == null ? "null" : document.getClass().getSimpleName()));
        }
        // The accepted flag comes from the ticket's final status. A ticket that is still not final
        // after all polls is returned with the flag false.
        return new ClientTicketFacade(accepted(ticket), ticket);
    }

    @Override
    public TokenDocumentTicket submitDocument(TokenDocument document) throws IOException {
        Ticket ticket;
        if (document instanceof TokenDocumentFacade) {
            ticket = submitDocument(((TokenDocumentFacade) document).getCashDoc());
        } else if (document instanceof UserFormedTokenDocumentFacade) {
            ticket = submitUserDocument(((UserFormedTokenDocumentFacade) document).getDoc());
        } else {
            throw new IllegalArgumentException(String.format("Invalid document type %s", document == null ? "null" : document.getClass().getSimpleName()));
        }
        return new TokenDocumentTicketFacade(accepted(ticket), ticket);
    }

    @Override
    public TimeSyncTicket synchronizeTime(TimeSync timeSync) throws IOException {
        // A new HttpTimeClient is created on each call and shares this client's repository and
        // marshaller.
        return new HttpTimeClient(repository, marshaller).execute(timeSync);
    }

    @Override
    public void sendEvent(DeviceEvent event) throws IOException {
        if (event == null) throw new IllegalArgumentException("event == null");

        CashDeskEvent cashDeskEvent = new CashDeskEvent();
        cashDeskEvent.setAttachment(event.getAttachment());
        cashDeskEvent.setCashRegisterId(event.getCashRegisterId());
        cashDeskEvent.setCode(event.getCode());
        cashDeskEvent.setDate(event.getDate());
        cashDeskEvent.setParameter(event.getParameter());
        cashDeskEvent.setTokenSerial(event.getTokenSerial());

        // A signature is copied only for SignedEvent, with its type converted through
        // SignatureType.forValue.
        if (event instanceof SignedEvent) {
            SignedEvent.Signature from = ((SignedEvent) event).getSignature();
            Signature to = new Signature();
            to.setType(SignatureType.forValue(from.getType()));
            to.setValue(from.getValue());
            to.setCertificate(from.getCertificate());
            cashDeskEvent.setSignature(to);
        }

        HttpResponse response = repository.sendEvent(marshaller.marshall(cashDeskEvent));
        checkSucceeded(response);
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        return repository.execute(request);
    }

    private Ticket submitDocument(CashDoc document) throws IOException {
        return getTicket(
                repository.submitDocument(marshaller.marshall(document))
        );
    }

    private Ticket submitUserDocument(UserDoc document) throws IOException {
        // The first argument tells the repository whether the document is a FiscalUserDoc.
        return getTicket(
                repository.submitUserDocument(document instanceof FiscalUserDoc, marshaller.marshall(document))
        );
    }

    private Ticket getTicket(HttpResponse response) throws IOException {
        ResponseResult result = getResult(response);

        Ticket ticket = result.ticket;
        // Outcomes: a final ticket is returned at once; a non-final or missing ticket with a
        // Location is polled; a non-final ticket without a Location reaches the final throw.
        if (ticket == null && !result.hasLocation()) {
            throw new IOException("Response does not contains ticket or location");
        }

        if (ticket != null && isFinalStatus(ticket.getStatusCode())) {
            return ticket;
        }

        if (result.hasLocation()) {
            return tryToGetAcceptedTicket(result.location);
        }

        throw new IOException("Response does not contains location");
    }

    private void checkSucceeded(HttpResponse response) throws IOException {
        int code = response.getCode();
        // Both 200 and 201 count as success; every other code throws with the code and message.
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED)
            throw new IOException("Unexpected response [" + code + "]" + (response.getMessage() != null ? " " + response.getMessage() : ""));
    }

    private ResponseResult getResult(HttpResponse response) throws IOException {
        checkSucceeded(response);

        Ticket ticket = null;
        byte[] body = response.getBody();
        String location = response.getHeaders().get("Location");
        // An empty or missing body leaves the ticket null, so a Location header must be present
        // instead.
        if (body != null && body.length > 0) {
            ticket = readTicket(body);
        }

        return new ResponseResult(ticket, location);
    }

    private Ticket tryToGetAcceptedTicket(String location) throws IOException {
        // Example with 5 attempts: polls run while attempts goes 0 to 4; after the fifth poll,
        // ++attempts gives 5, which is not less than 5, so the last non-final ticket is returned.
        // An IOException from any poll ends the loop and propagates.
        int attempts = 0;
        Ticket ticket;
        do {
            try {
                delay();
                ticket = getTicketByLocation(location);
            } catch (InterruptedException e) {
                // Interruption during the sleep is turned into IOException so callers deal with a
                // single failure type.
                throw new IOException("Interrupted", e);
            }

            if (isFinalStatus(ticket.getStatusCode())) {
                return ticket;
            }
        } while (++attempts < attemptsToGetTicket);

        return ticket;
    }

    void delay() throws InterruptedException {
        // Sleeps getTicketTimeout ms before every poll, including the first.
        Thread.sleep(getTicketTimeout);
    }

    private Ticket getTicketByLocation(String location) throws IOException {
        HttpResponse response = repository.getTicket(location);
        ResponseResult result = getResult(response);
        // A poll reply must carry a ticket in its body; a Location alone is not enough here.
        if (result.ticket == null) throw new IOException("Can't get a ticket by location, ticket is empty");
        return result.ticket;
    }

    private Ticket readTicket(byte[] body) throws IOException {
        try {
            return marshaller.unmarshall(Ticket.class, body);
        } catch (IOException e) {
            // Parse failures are rethrown with a message that names the ticket, keeping the
            // original exception as the cause.
            throw new IOException("Can't parse received ticket", e);
        }
    }

    private boolean isFinalStatus(int status) {
        // Only these status codes end polling; any other code keeps the client polling.
        switch (status) {
            case 36864:
            case 36866:
            case 36867:
            case 36868:
            case 36869:
            case 36870:
            case 36871:
            case 36873:
                return true;
            default:
                return false;
        }
    }

    private boolean accepted(Ticket ticket) {
        // Only 36864 sets the accepted flag; the other final codes return a ticket marked not
        // accepted.
        return ticket.getStatusCode() == 36864;
    }

    private class ResponseResult {

        final Ticket ticket;
        final String location;

        public ResponseResult(Ticket ticket, String location) {
            this.ticket = ticket;
            this.location = location;
        }

        boolean hasLocation() {
            // An empty Location header counts as absent.
            return location != null && !location.isEmpty();
        }

    }

}
