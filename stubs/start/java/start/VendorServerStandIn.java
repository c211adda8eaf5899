// A stand-in for the vendor's CRL server (crl.vendor.example) and firmware server
// (firmware-updates.example), which cannot be had: not those servers, a small working replacement
// on loopback. The hosts setting (stubs/hosts) points both names at this machine; it speaks HTTPS
// on port 443 of the address they resolve to, with stubs/pki/vendor-server.p12, whose certificate
// names both hosts and chains to the stand-in test CA. It answers from the files it holds in a
// folder of its own:
// - crls: the CRLs, copied from stubs/pki at start (a test may put a newer one there).
//   crl.vendor.example/crl/info?file=NAME answers {"crl_created": the CRL's thisUpdate as
//   yyyy-MM-dd'T'HH:mm:ss, "url": where /crl/NAME serves the file itself}.
// - firmware/SERIAL/NAME: the firmware images for a token, each named by its version in hex
//   ("0x" major, minor, patch: 0x04110002 is 4.17.00002). firmware-updates.example/SERIAL/ lists
//   their names one a line, or answers 404 when there are none; /SERIAL/NAME serves one. At start
//   it makes one image, of the next version, for the SKO stand-in (see TokenFirmwareLoader).
// Anything else answers 404.
package start;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServerStandIn {
    static final String CRL_HOST = "crl.vendor.example";
    static final String FIRMWARE_HOST = "firmware-updates.example";
    private static final String NAME = "[\\w-][\\w.-]*";
    private static VendorServerStandIn running;

    /** The CRLs served, by file name. */
    public final Path crls;
    /** The firmware images served, in a folder for each token serial. */
    public final Path firmware;
    /**
     * A test may set it to break the files served (CRLs and images) off as a failing network does:
     * 0 drops the connection before the answer, n after n bytes of the body; -1 serves them whole.
     */
    public volatile int cutFilesAt = -1;

    private VendorServerStandIn(Path folder) throws Exception {
        crls = Files.createDirectories(folder.resolve("crls"));
        firmware = folder.resolve("firmware");
        for (String crl : new String[] {"2.crl", "4.crl", "6.crl", "8.crl"}) {
            Files.copy(Paths.get("stubs/pki", crl), crls.resolve(crl));
        }
        int patch = TokenStandIn.PATCH + 1;
        String version = String.format("%d.%d.%05d", TokenStandIn.MAJOR, TokenStandIn.MINOR, patch);
        StringBuilder body = new StringBuilder();
        while (body.length() < 3000) {
            body.append("SKO stand-in firmware ").append(version).append('\n');
        }
        Path images = Files.createDirectories(firmware.resolve(TokenStandIn.SERIAL));
        Files.write(images.resolve(String.format("0x%02X%02X%04X", TokenStandIn.MAJOR, TokenStandIn.MINOR, patch)),
                TokenFirmwareLoader.image(TokenStandIn.MAJOR, TokenStandIn.MINOR, patch, body.toString().getBytes(StandardCharsets.US_ASCII)));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/pki/vendor-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(CRL_HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the servers once for this process, in a fresh folder; later calls give the running one. */
    public static synchronized VendorServerStandIn start() throws Exception {
        if (running == null) {
            running = new VendorServerStandIn(Files.createTempDirectory("vendor-server"));
        }
        return running;
    }

    private void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String[] path = exchange.getRequestURI().getPath().split("/", -1);
            String query = exchange.getRequestURI().getRawQuery();
            if (host.equals(CRL_HOST) && path.length == 3 && path[1].equals("crl")) {
                if (path[2].equals("info") && query != null && query.startsWith("file=")) {
                    crlInfo(exchange, URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8));
                } else {
                    file(exchange, crls, path[2]);
                }
            } else if (host.equals(FIRMWARE_HOST) && path.length == 3 && path[1].matches(NAME)) {
                Path images = firmware.resolve(path[1]);
                if (path[2].isEmpty()) {
                    list(exchange, images);
                } else {
                    file(exchange, images, path[2]);
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private void crlInfo(HttpExchange exchange, String name) throws Exception {
        if (!name.matches(NAME) || !Files.isRegularFile(crls.resolve(name))) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        X509CRL crl;
        try (InputStream in = Files.newInputStream(crls.resolve(name))) {
            crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
        }
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(crl.getThisUpdate());
        String answer = "{\"crl_created\": \"" + created + "\", \"url\": \"https://" + CRL_HOST + "/crl/" + name + "\"}";
        send(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void list(HttpExchange exchange, Path images) throws Exception {
        String names = "";
        if (Files.isDirectory(images)) {
            try (Stream<Path> files = Files.list(images)) {
                names = files.map(file -> file.getFileName().toString()).sorted().collect(Collectors.joining("\n"));
            }
        }
        if (names.isEmpty()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "text/plain", names.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private void file(HttpExchange exchange, Path folder, String name) throws Exception {
        if (name.matches(NAME) && Files.isRegularFile(folder.resolve(name))) {
            byte[] body = Files.readAllBytes(folder.resolve(name));
            if (cutFilesAt > 0) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, cutFilesAt);
            } else if (cutFilesAt < 0) {
                send(exchange, 200, "application/octet-stream", body);
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
