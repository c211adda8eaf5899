/*
 * Holds a status code, an optional message, the body bytes and the headers as received;
 * HttpTimeClient reads the code, message and body to judge the answer.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

public class HttpResponse {

    private final int code;
    private final String message;
    private final byte[] body;
    private final HttpHeaders headers;

    public HttpResponse(int code, String message, byte[] body, HttpHeaders headers) {
        this.code = code;
        this.message = message;
        this.body = body;
        this.headers = headers;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public byte[] getBody() {
        return body;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }
}
