/*
 * Turns the JSON revocation configuration into an unmodifiable list of CrlConfig entries, checking
 * and resolving every entry inside the constructor. A parser that was built therefore always holds
 * a complete list in JSON order, handed out through an anonymous RevocationServerConfigInterface.
 */
package by.peltelin.softwarecashdesk.config;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the revocation configuration the server returns at /getcrl/config:
 * {"crls": [{"label": "...", "url": "..."}, ...]}. A relative url is resolved against the
 * server's base url.
 */
public class CrlConfigParser {

    private final RevocationServerConfigInterface config;

    public CrlConfigParser(String json, String baseUrl) throws IOException {
        // path never returns null: a missing "crls" yields a missing node, which is not an array,
        // so it fails here just like a wrong type does.
        JsonNode crls = new ObjectMapper().readTree(json).path("crls");
        if (!crls.isArray()) {
            throw new IOException("Конфигурация СОС не содержит списка \"crls\"");
        }
        List<CrlConfig> configs = new ArrayList<>();
        for (JsonNode crl : crls) {
            // asText("") turns a missing label or url into the empty string, which is rejected
            // below.
            String label = crl.path("label").asText("");
            String url = crl.path("url").asText("");
            if (label.isEmpty() || url.isEmpty()) {
                throw new IOException("В конфигурации СОС нет метки или адреса: " + crl);
            }
            configs.add(new CrlConfig(label, resolve(baseUrl, url)));
        }
        final List<CrlConfig> result = Collections.unmodifiableList(configs);
        this.config = new RevocationServerConfigInterface() {
            @Override
            public List<CrlConfig> getCrlConfigs() {
                return result;
            }
        };
    }

    public RevocationServerConfigInterface getRevocationServerConfig() {
        return config;
    }

    /**
     * A relative url is joined the URL way, so base .../a/b with url c.crl gives .../a/c.crl,
     * while an absolute url is kept whole. A malformed base throws MalformedURLException, failing
     * the constructor.
     */
    private static String resolve(String baseUrl, String url) throws MalformedURLException {
        return new URL(new URL(baseUrl), url).toString();
    }
}
