/*
 * Turns a TimeSync from the token into the server's TimeSyncTicket. The request is marshalled to
 * bytes and sent through the repository. The answer body is then unmarshalled into Answer, and its
 * two fields become the ticket. Each check on the way (status, body, fields) throws IOException,
 * so callers see one exception type for transport and content failures.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sends the token's time synchronization request to /timesync and reads the server's ticket,
 * both as JSON with the document and its sign in Base64.
 */
class HttpTimeClient {

    private final HttpRepository repository;
    private final ObjectMarshaller marshaller;

    HttpTimeClient(HttpRepository repository, ObjectMarshaller marshaller) {
        this.repository = repository;
        this.marshaller = marshaller;
    }

    TimeSyncTicket execute(TimeSync timeSync) throws IOException {
        if (timeSync == null) throw new IllegalArgumentException("timeSync == null");

        HttpResponse response = repository.synchronizeTime(marshaller.marshall(timeSync));
        int code = response.getCode();
        // 201 passes as well as 200; any other code fails, with the server's message appended when
        // there is one, e.g. "Unexpected response [500] Internal Server Error".
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_CREATED)
            throw new IOException("Unexpected response [" + code + "]" + (response.getMessage() != null ? " " + response.getMessage() : ""));
        byte[] body = response.getBody();
        // A null or zero-length body is refused before the marshaller sees it.
        if (body == null || body.length == 0)
            throw new IOException("Response does not contains time sync ticket");

        Answer answer = marshaller.unmarshall(Answer.class, body);
        // The ticket needs both parts; a null in either is refused rather than handed on to the
        // token.
        if (answer.document == null || answer.sign == null)
            throw new IOException("Time sync ticket is incomplete");
        return new TimeSyncTicket(answer.document, answer.sign);
    }

    /**
     * The answer's shape: the document and its sign as byte arrays, filled by the marshaller.
     */
    static final class Answer {
        public byte[] document;
        public byte[] sign;
    }
}
