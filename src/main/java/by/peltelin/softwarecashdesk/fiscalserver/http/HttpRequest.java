/*
 * An immutable request assembled through its Builder. The url is required, and the method is GET
 * unless post is called, which switches it to POST and sets the body. Headers accumulate in an
 * HttpHeaders.Builder and are fixed when the request is built.
 */
package by.peltelin.softwarecashdesk.fiscalserver.http;

/**
 * A request to the server's custom (proxy) endpoint; the url is relative to it.
 */
public class HttpRequest {

    private final String url;
    private final String method;
    private final HttpRequestBody body;
    private final HttpHeaders headers;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
        // Headers are built here, so headers added to the Builder afterwards do not reach this
        // request.
        this.headers = builder.headers.build();
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public HttpRequestBody body() {
        return body;
    }

    public HttpHeaders headers() {
        return headers;
    }

    public static class Builder {

        private String url;
        /**
         * Stays GET unless post is called; post is the only other way to set the method.
         */
        private String method = "GET";
        private HttpRequestBody body;
        private final HttpHeaders.Builder headers = new HttpHeaders.Builder();

        public Builder url(String url) {
            if (url == null)
                throw new IllegalArgumentException("url is null");
            this.url = url;
            return this;
        }

        public Builder post(HttpRequestBody body) {
            this.method = "POST";
            // A null body is accepted here, giving a POST with no body.
            this.body = body;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.add(name, value);
            return this;
        }

        public HttpRequest build() {
            // url rejects null, so this fails only when url was never called.
            if (url == null)
                throw new IllegalStateException("url is not set");
            return new HttpRequest(this);
        }
    }
}
