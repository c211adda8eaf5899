/*
 * Implements the repository on OkHttp: each method builds a Request, runs it synchronously through
 * the injected client, and turns the reply into the project's HttpResponse via getHttpResponse.
 * The JSON-posting methods read their target URL from the config object on every call rather than
 * storing it. execute() is the general path: it joins the config's custom base URL with the
 * request path, copies the body and headers into OkHttp types, and converts the response headers
 * back. Transport failures surface as IOException, while any HTTP status code, including errors,
 * comes back as a normal response.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.config.FiscalServerConfigInterface;
import by.peltelin.softwarecashdesk.fiscalserver.client.http.HttpRepository;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpHeaders;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequestBody;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpRepository implements HttpRepository {

    private final OkHttpClient httpClient;
    private final FiscalServerConfigInterface config;

    public OkHttpRepository(OkHttpClient httpClient, FiscalServerConfigInterface config) {
        this.httpClient = httpClient;
        this.config = config;
    }

    @Override
    public HttpResponse submitDocument(byte[] data) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(config.getCashDocUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), data));
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    @Override
    public HttpResponse submitUserDocument(boolean isFiscalDocument, byte[] data) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(isFiscalDocument ? config.getFiscalDocumentsUrl() : config.getCustomDocumentsUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), data));
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    @Override
    public HttpResponse getTicket(String url) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(url)
                .get();
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    @Override
    public HttpResponse sendEvent(byte[] data) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(config.getEventsUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), data));
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    @Override
    public HttpResponse execute(HttpRequest httpRequest) throws IOException {
        String url = buildCustomUrl(httpRequest);
        Request.Builder request = new Request.Builder();
        HttpRequestBody body = httpRequest.body();
        // Without a body the method is passed with a null body; OkHttp's builder rejects that for
        // methods that require a body, such as POST, so callers must supply one for those.
        if (body != null) {
            request.method(httpRequest.method(), RequestBody.create(MediaType.parse(httpRequest.body().getContentType()), httpRequest.body().getContent()));
        } else {
            request.method(httpRequest.method(), null);
        }
        // headers() replaces the builder's header set with the converted one, so only the
        // request's own headers are sent.
        request.url(url)
                .headers(fromHttpHeaders(httpRequest.headers()));
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    @Override
    public HttpResponse synchronizeTime(byte[] data) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(config.getTimeSyncUrl())
                .post(RequestBody.create(MediaType.parse("application/json"), data));
        return getHttpResponse(httpClient.newCall(request.build()));
    }

    private String buildCustomUrl(HttpRequest httpRequest) {
        StringBuilder sb = new StringBuilder();
        sb.append(config.getCustomUrl());
        if (httpRequest.url().startsWith("/")) {
            sb.append(httpRequest.url().substring(1));
        } else {
            sb.append(httpRequest.url());
        }
        return sb.toString();
    }

    /**
     * The call blocks until the reply arrives; the whole body is read into memory with bytes(),
     * and the nested finally blocks close the body and then the response even if reading or header
     * conversion throws.
     */
    private HttpResponse getHttpResponse(Call call) throws IOException {
        HttpResponse httpResponse;
        Response response = call.execute();
        try {
            ResponseBody responseBody = response.body();
            try {
                httpResponse = new HttpResponse(response.code(), response.message(), responseBody.bytes(), toHttpHeaders(response.headers()));
            } finally {
                responseBody.close();
            }
        } finally {
            response.close();
        }
        return httpResponse;
    }

    /**
     * Copies header pairs by index, so their order and any repeated names are kept because add()
     * appends rather than replaces.
     */
    private HttpHeaders toHttpHeaders(Headers headers) {
        HttpHeaders.Builder headerBuilder = new HttpHeaders.Builder();
        for (int i = 0, size = headers.size(); i < size; i++) {
            String name = headers.name(i);
            headerBuilder.add(name, headers.value(i));
        }
        return headerBuilder.build();
    }

    /**
     * Same index-by-index copy in the other direction, keeping repeated header names as separate
     * entries.
     */
    private Headers fromHttpHeaders(HttpHeaders httpHeaders) {
        Headers.Builder headersBuilder = new Headers.Builder();
        for (int i = 0, size = httpHeaders.size(); i < size; i++) {
            String name = httpHeaders.name(i);
            headersBuilder.add(name, httpHeaders.value(i));
        }
        return headersBuilder.build();
    }
}
