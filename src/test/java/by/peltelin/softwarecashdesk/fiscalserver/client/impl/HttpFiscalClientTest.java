/*
 * Exercises HttpFiscalClient over OkHttp against a real HTTP server. Documents are posted as JSON
 * to type-specific paths. Tickets are read from the reply or polled from its Location. Error
 * answers become IOException, and raw requests go through a /proxy prefix. setUp starts a server
 * on a free loopback port whose single handler records each exchange and its body, then answers
 * with the next queued Reply. Each test queues its replies before calling the client and
 * afterwards inspects exchanges and bodies, which share one index per request.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDocSale;
import by.peltelin.fiscal.cheque.rest.request.DocId;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.softwarecashdesk.config.AppConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.FiscalClientConfig;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.JacksonObjectMarshaller;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.impl.OkHttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedChequeFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserTokenDocumentFacade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * HttpFiscalClient over OkHttpRepository against a loopback HTTP server that answers with queued
 * replies and records what it received.
 */
public class HttpFiscalClientTest {

    /**
     * One canned answer: the status, the body text, and an optional Location path that the handler
     * prefixes with base.
     */
    private static class Reply {
        final int code;
        final String body, location;

        Reply(int code, String body, String location) {
            this.code = code;
            this.body = body;
            this.location = location;
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Consumed from the head, one per request, in the order the tests add them.
     */
    private final Deque<Reply> replies = new ArrayDeque<>();
    /**
     * Filled in step with bodies by the handler, so index i of both lists describes the i-th
     * request the server received.
     */
    private final List<HttpExchange> exchanges = new ArrayList<>();
    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;
    private String base;
    private HttpFiscalClient client;

    @Before
    public void setUp() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            // The lock on the test instance keeps each record-and-answer step whole, so the queue
            // and both lists stay in step.
            synchronized (this) {
                exchanges.add(exchange);
                // The body is read fully before answering, so its text can be checked after the
                // client call returns.
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Reply reply = replies.poll();
                // With nothing queued the server answers 500, so an unplanned extra request gets
                // an error rather than a reply meant for another request.
                if (reply == null) reply = new Reply(500, "", null);
                if (reply.location != null) exchange.getResponseHeaders().add("Location", base + reply.location);
                byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
                // A length of -1 sends no body, as for the bare 201.
                exchange.sendResponseHeaders(reply.code, out.length == 0 ? -1 : out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        server.start();
        // Built after start() so that it carries the port the system chose. Location headers are
        // built from it too.
        base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        AppConfig config = new AppConfig(new FiscalClientConfig(base));
        OkHttpRepository repository = new OkHttpRepository(new OkHttpClient(), config.getFiscalServerConfig());
        // delay() is overridden to do nothing, which keeps any waits the client makes through it
        // out of the tests.
        client = new HttpFiscalClient(repository, new JacksonObjectMarshaller()) {
            @Override
            void delay() {
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static DocId docId(String uniqueId, long counter) {
        DocId id = new DocId();
        id.setUniqueId(uniqueId);
        id.setCounter(counter);
        return id;
    }

    /**
     * Sets the body and a fixed signature on any document subtype. It returns the same instance
     * typed as its own subtype, so callers can pass it straight to setDocument.
     */
    private static <T extends by.peltelin.fiscal.cheque.rest.request.Document> T document(T document, String body) {
        Signature signature = new Signature();
        signature.setType(SignatureType.forValue("cms-si-min/bign"));
        signature.setValue("c2lnbg==");
        document.setBody(body);
        document.setSignature(signature);
        return document;
    }

    /**
     * A sale cheque with id 0A0B and counter 7, fields that the first test finds again in the
     * posted JSON.
     */
    private static TokenDocument sale() {
        CashDoc cashDoc = new CashDoc();
        cashDoc.setDocId(docId("0A0B", 7));
        cashDoc.setDocument(document(new CashDocSale(), "AQID"));
        return new TokenDocumentFacade(cashDoc, FiscalDocumentType.SALE_CHEQUE, null);
    }

    /**
     * Ticket JSON with the given status code and status text and a fixed body.
     */
    private static String ticket(int statusCode, String status) {
        return "{\"statusCode\":" + statusCode + ",\"status\":\"" + status + "\",\"body\":\"dGlja2V0\"}";
    }

    @Test
    public void submittedDocumentIsPostedAsJsonAndAcceptedTicketReturned() throws Exception {
        // Status code 36864 counts as acceptance here, and the client reports an accepted ticket
        // with error code 0.
        replies.add(new Reply(200, ticket(36864, "OK"), null));

        TokenDocumentTicket ticket = client.submitDocument(sale());

        assertTrue(ticket.isAccepted());
        assertEquals(0, ticket.getErrorCode());
        HttpExchange exchange = exchanges.get(0);
        assertEquals("POST", exchange.getRequestMethod());
        assertEquals("/cashdoc/", exchange.getRequestURI().getPath());
        JsonNode sent = json.readTree(bodies.get(0));
        assertEquals("0A0B", sent.at("/docId/uniqueId").asText());
        assertEquals(7, sent.at("/docId/counter").asLong());
        // The sale document is tagged with type sale, next to the body and signature set by
        // document().
        assertEquals("sale", sent.at("/document/type").asText());
        assertEquals("AQID", sent.at("/document/body").asText());
        assertEquals("cms-si-min/bign", sent.at("/document/signature/type").asText());
        assertEquals("c2lnbg==", sent.at("/document/signature/value").asText());
    }

    @Test
    public void withoutFinalTicketTheLocationIsPolledUntilOne() throws Exception {
        // A 201 with an empty body and a Location makes the client poll that path with GET. Status
        // code 1 with Processing does not end the polling; 36867 with Rejected does. That gives a
        // refused ticket with that code and text after three requests, one POST and two GETs.
        replies.add(new Reply(201, "", "/tickets/1"));
        replies.add(new Reply(200, ticket(1, "Processing"), null));
        replies.add(new Reply(200, ticket(36867, "Rejected"), null));

        TokenDocumentTicket ticket = client.submitDocument(sale());

        assertFalse(ticket.isAccepted());
        assertEquals(36867, ticket.getErrorCode());
        assertEquals("Rejected", ticket.getErrorMessage());
        assertEquals(3, exchanges.size());
        assertEquals("GET", exchanges.get(2).getRequestMethod());
        assertEquals("/tickets/1", exchanges.get(2).getRequestURI().getPath());
    }

    @Test
    public void errorAnswersFailTheSubmission() throws Exception {
        // A 500 answer fails the submission with an IOException whose message starts with the
        // status.
        replies.add(new Reply(500, "", null));
        try {
            client.submitDocument(sale());
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Unexpected response [500]"));
        }
        // neither ticket nor location
        replies.add(new Reply(200, "", null));
        // A second submission with a fresh sale expects this exact message rather than a prefix.
        try {
            client.submitDocument(sale());
            fail();
        } catch (IOException e) {
            assertEquals("Response does not contains ticket or location", e.getMessage());
        }
    }

    @Test
    public void userDocumentsGoToTheFiscalOrCustomEndpoint() throws Exception {
        FiscalUserDoc fiscal = new FiscalUserDoc();
        fiscal.setDocId(docId("01", 1));
        fiscal.setDocument(document(new by.peltelin.fiscal.cheque.rest.request.Document(), "AQ=="));
        UserDoc custom = new UserDoc();
        custom.setDocId(docId("02", 2));
        custom.setDocument(document(new by.peltelin.fiscal.cheque.rest.request.Document(), "Ag=="));
        replies.add(new Reply(200, ticket(36864, "OK"), null));
        replies.add(new Reply(200, ticket(36864, "OK"), null));

        // The facade type decides the path. Fiscal user documents go to /documents/fiscal/ and
        // custom ones to /documents/custom/, each answered by its own queued OK ticket.
        assertTrue(client.submitDocument(new UserFormedChequeFacade(fiscal, null)).isAccepted());
        assertTrue(client.submitDocument(new UserTokenDocumentFacade(custom, null)).isAccepted());

        assertEquals("/documents/fiscal/", exchanges.get(0).getRequestURI().getPath());
        assertEquals("/documents/custom/", exchanges.get(1).getRequestURI().getPath());
        assertEquals("02", json.readTree(bodies.get(1)).at("/docId/uniqueId").asText());
    }

    @Test
    public void customRequestGoesThroughProxyAndReturnsAnyAnswer() throws Exception {
        replies.add(new Reply(404, "not here", null));
        // A raw POST with two custom headers and a JSON body, addressed by a path relative to the
        // server.
        HttpRequest request = new HttpRequest.Builder()
                .url("/api/v2/state")
                .post(new HttpRequestBody("application/json", "{\"a\":1}".getBytes(StandardCharsets.UTF_8)))
                .addHeader("Client", "SKO-1")
                .addHeader("Secret", "s3")
                .build();

        // The client prefixes the path with /proxy and forwards the method, headers and body
        // unchanged. It returns the 404 and its body as a response instead of throwing.
        HttpResponse response = client.execute(request);

        assertEquals(404, response.getCode());
        assertEquals("not here", new String(response.getBody(), StandardCharsets.UTF_8));
        HttpExchange exchange = exchanges.get(0);
        assertEquals("POST", exchange.getRequestMethod());
        assertEquals("/proxy/api/v2/state", exchange.getRequestURI().getPath());
        assertEquals("SKO-1", exchange.getRequestHeaders().getFirst("Client"));
        assertEquals("s3", exchange.getRequestHeaders().getFirst("Secret"));
        assertEquals("{\"a\":1}", bodies.get(0));
    }
}
