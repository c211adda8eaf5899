package by.peltelin.softwarecashdesk.config;

/**
 * One CRL to download: its label and absolute url.
 */
public class CrlConfig {

    private final String label;
    private final String url;

    public CrlConfig(String label, String url) {
        this.label = label;
        this.url = url;
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
