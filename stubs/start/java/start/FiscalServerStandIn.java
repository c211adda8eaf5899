// A stand-in for the fiscal server, which cannot be had: not the server, a small working
// replacement on loopback that computes each answer from what it receives. It serves the dev zone's
// address, https://sb-dev.fiscal.example:1443, where the stand-in token's UNP puts the app (the
// hosts setting, stubs/hosts, points the name at this machine), with the stand-in PKI's
// stubs/pki/fiscal-server.p12, whose certificate chains to the test CA. It knows the cash registers
// registered with it by their TSOK certificates (stubs/pki/tsok.cer to begin with): the token serial
// (extension 1.3.6.1.4.1.12656.106.201.4) and the cash register id (the subject's CN).
//
// Documents (POST /cashdoc/, /documents/fiscal/, /documents/custom/) each get a final ticket at once:
// accepted (36864) when the document is well-formed, carries a registered certificate and its
// signature over the body checks against that certificate; else rejected with 36866 (malformed),
// 36867 (certificate not registered) or 36868 (signature does not check). An accepted ticket's body
// is the request the token takes to remove the document (command 110): the document's id (the bytes
// of its uniqueId) followed by its counter (4 bytes, little-endian); the ticket's signature is
// SHA256withECDSA over that request with the server's key (stubs/pki/fiscal-server.key, as held in
// the p12), which the token may check against stubs/pki/fiscal-server.cer.
//
// Proxy (POST /proxy/...): the Client header must name a registered token and Secret be the MD5 (hex)
// of Client, the body and the cash register id, else 403. /api/v2/auth answers who the caller is,
// /api/v2/telemetry/ keeps the report, /api/v2/state tells the blocked state held in memory (set
// through setState) for the caller's own cash register; any other path is 404.
package start;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public final class FiscalServerStandIn {
    static final String HOST = "sb-dev.fiscal.example";
    static final int PORT = 1443;
    static final int ACCEPTED = 36864;
    static final int MALFORMED = 36866;
    static final int NOT_REGISTERED = 36867;
    static final int BAD_SIGNATURE = 36868;
    static final String SIGNATURE_TYPE = "cms-si-min/bign";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String TOKEN_SERIAL_OID = "1.3.6.1.4.1.12656.106.201.4";

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, X509Certificate> registered = new ConcurrentHashMap<>();
    private final List<JsonNode> telemetry = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "fiscal-server-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpsServer server;
    private final PrivateKey key;
    private volatile ObjectNode state;

    private FiscalServerStandIn() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/pki/fiscal-server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        key = (PrivateKey) keyStore.getKey("server", PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        setState(false, false);
    }

    /** Starts the server with the stand-in token's cash register registered. */
    public static FiscalServerStandIn start() throws Exception {
        FiscalServerStandIn fiscalServer = new FiscalServerStandIn();
        fiscalServer.register(Files.readAllBytes(Paths.get("stubs/pki/tsok.cer")));
        fiscalServer.server.start();
        return fiscalServer;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Registers the cash register of a TSOK certificate (DER), replacing the token serial's last one. */
    public void register(byte[] certificate) throws Exception {
        X509Certificate x509 = certificate(certificate);
        registered.put(tokenSerial(x509), x509);
    }

    public void deregister(String tokenSerial) {
        registered.remove(tokenSerial);
    }

    /** The state /api/v2/state tells from now on. */
    public void setState(boolean blockedKko, boolean blockedOperator, String... reasons) {
        ObjectNode next = json.createObjectNode().put("blocked_kko", blockedKko).put("blocked_operator", blockedOperator);
        ArrayNode list = next.putArray("reasons");
        for (String reason : reasons) {
            list.add(reason);
        }
        state = next;
    }

    /** The telemetry reports received, oldest first. */
    public List<JsonNode> telemetry() {
        synchronized (telemetry) {
            return new ArrayList<>(telemetry);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonNode answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "Метод не поддерживается");
            } else if (path.equals("/cashdoc/") || path.equals("/documents/fiscal/") || path.equals("/documents/custom/")) {
                answer = ticket(body);
            } else if (path.startsWith("/proxy/")) {
                answer = proxy(path.substring("/proxy".length()), exchange.getRequestHeaders().getFirst("Client"),
                        exchange.getRequestHeaders().getFirst("Secret"), body);
            } else {
                throw new Refusal(404, "Не найдено: " + path);
            }
        } catch (Refusal refusal) {
            code = refusal.code;
            answer = json.createObjectNode().put("error", refusal.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = json.createObjectNode().put("error", String.valueOf(e));
        }
        byte[] bytes = json.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private ObjectNode ticket(byte[] body) throws Exception {
        String id;
        long counter;
        byte[] content;
        byte[] sign;
        X509Certificate certificate;
        try {
            JsonNode doc = json.readTree(body);
            id = doc.path("docId").path("uniqueId").asText();
            counter = doc.path("docId").path("counter").asLong(-1);
            JsonNode signature = doc.path("document").path("signature");
            content = Base64.getDecoder().decode(doc.path("document").path("body").asText());
            sign = Base64.getDecoder().decode(signature.path("value").asText());
            certificate = certificate(Base64.getDecoder().decode(signature.path("certificate").asText()));
            if (!id.matches("([0-9a-fA-F]{2})+") || counter < 0 || counter > 0xFFFFFFFFL || content.length == 0
                    || !SIGNATURE_TYPE.equals(signature.path("type").asText())) {
                return rejected(MALFORMED, "Документ не разобран");
            }
        } catch (Exception e) {
            return rejected(MALFORMED, "Документ не разобран");
        }
        X509Certificate known = registered.get(tokenSerial(certificate));
        if (known == null || !known.equals(certificate)) {
            return rejected(NOT_REGISTERED, "Сертификат не зарегистрирован");
        }
        Signature verify = Signature.getInstance("SHA256withECDSA");
        verify.initVerify(certificate.getPublicKey());
        verify.update(content);
        boolean valid;
        try {
            valid = verify.verify(sign);
        } catch (java.security.SignatureException e) {
            valid = false;
        }
        if (!valid) {
            return rejected(BAD_SIGNATURE, "Подпись документа неверна");
        }
        byte[] request = ByteBuffer.allocate(id.length() / 2 + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put(HexFormat.of().parseHex(id)).putInt((int) counter).array();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key);
        signer.update(request);
        ObjectNode ticket = json.createObjectNode().put("statusCode", ACCEPTED).put("status", "Документ принят")
                .put("body", Base64.getEncoder().encodeToString(request));
        ticket.putObject("signature").put("type", SIGNATURE_TYPE).put("value", Base64.getEncoder().encodeToString(signer.sign()));
        return ticket;
    }

    private ObjectNode rejected(int code, String status) {
        return json.createObjectNode().put("statusCode", code).put("status", status);
    }

    private JsonNode proxy(String path, String client, String secret, byte[] body) throws Exception {
        X509Certificate certificate = client == null ? null : registered.get(client);
        String text = new String(body, StandardCharsets.UTF_8);
        if (certificate == null || !secret(client + text + cashRegisterId(certificate)).equals(secret)) {
            throw new Refusal(403, "Неверный Client или Secret");
        }
        JsonNode request;
        try {
            request = json.readTree(text);
        } catch (IOException e) {
            throw new Refusal(400, "Тело запроса не JSON");
        }
        switch (path) {
            case "/api/v2/auth":
                return json.createObjectNode().put("result", "ok").put("serial_number", client)
                        .put("cashbox_number", cashRegisterId(certificate))
                        .put("device_time", request.path("device_time").asText()).put("server_time", Instant.now().toString());
            case "/api/v2/telemetry/":
                if (!client.equals(request.path("serial").asText())) {
                    throw new Refusal(400, "Серийный номер не совпадает");
                }
                telemetry.add(request);
                return json.createObjectNode().put("result", "ok");
            case "/api/v2/state":
                if (!client.equals(request.path("serial_number").asText())
                        || !cashRegisterId(certificate).equals(request.path("cashbox_number").asText())) {
                    throw new Refusal(404, "Касса не найдена");
                }
                return state;
            default:
                throw new Refusal(404, "Не найдено: /proxy" + path);
        }
    }

    private static String secret(String preHash) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(preHash.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static X509Certificate certificate(byte[] der) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", "SUN").generateCertificate(new ByteArrayInputStream(der));
    }

    private static String tokenSerial(X509Certificate certificate) throws IOException {
        byte[] extension = certificate.getExtensionValue(TOKEN_SERIAL_OID);
        return extension == null ? "" : ((ASN1String) ASN1Primitive.fromByteArray(ASN1OctetString.getInstance(extension).getOctets())).getString();
    }

    private static String cashRegisterId(X509Certificate certificate) {
        RDN[] cn = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
        return cn.length == 0 ? "" : ((ASN1String) cn[0].getFirst().getValue()).getString();
    }

    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
