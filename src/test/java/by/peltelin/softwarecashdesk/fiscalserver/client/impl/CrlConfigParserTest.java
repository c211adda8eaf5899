/*
 * Checks that CrlConfigParser reads an ordered CRL list from JSON, resolves each URL against a
 * server base, and throws IOException for input it cannot use.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.impl;

import by.peltelin.softwarecashdesk.config.CrlConfig;
import by.peltelin.softwarecashdesk.config.CrlConfigParser;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The revocation configuration DefaultRevocationService reads from /getcrl/config.
 */
public class CrlConfigParserTest {

    private static final String BASE = "https://sb.fiscal.example/cashdoc/";

    @Test
    public void listedCrlsKeepTheirOrderAndRelativeUrlsResolveAgainstTheServer() throws Exception {
        // The relative URL starts with a slash, so it replaces the base's /cashdoc/ path and keeps
        // only the scheme and host. The absolute URL is kept unchanged.
        List<CrlConfig> configs = new CrlConfigParser("{\"crls\":["
                + "{\"label\":\"СОС тестового УЦ\",\"url\":\"/crl/8.crl\"},"
                + "{\"label\":\"root\",\"url\":\"https://crl.vendor.example/6.crl\"}]}", BASE)
                .getRevocationServerConfig().getCrlConfigs();

        assertEquals(2, configs.size());
        assertEquals("СОС тестового УЦ", configs.get(0).getLabel());
        assertEquals("https://sb.fiscal.example/crl/8.crl", configs.get(0).getUrl());
        assertEquals("https://crl.vendor.example/6.crl", configs.get(1).getUrl());
    }

    @Test
    public void configurationWithoutListOrUrlIsRefused() throws Exception {
        // A missing crls list, an entry without url, and non-JSON text must each make the
        // constructor throw IOException. fail(json) names any input that got through.
        for (String json : new String[]{"{}", "{\"crls\":[{\"label\":\"a\"}]}", "not json"}) {
            try {
                new CrlConfigParser(json, BASE);
                fail(json);
            } catch (IOException expected) {
            }
        }
    }
}
