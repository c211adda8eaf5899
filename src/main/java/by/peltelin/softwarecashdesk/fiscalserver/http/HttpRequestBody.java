/*
 * Pairs a body's content type with its bytes, both stored as given without checks.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

public class HttpRequestBody {

    private final String contentType;
    private final byte[] content;

    public HttpRequestBody(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }
}
