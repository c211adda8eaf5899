/*
 * Declares the HTTP calls the fiscal client makes: posting documents, events and time-sync
 * payloads, fetching a ticket by URL, and running an arbitrary request, each returning the reply
 * or throwing IOException.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import by.peltelin.softwarecashdesk.fiscalserver.http.HttpRequest;
import by.peltelin.softwarecashdesk.fiscalserver.http.HttpResponse;

import java.io.IOException;

public interface HttpRepository {

    HttpResponse submitDocument(byte[] data) throws IOException;

    HttpResponse submitUserDocument(boolean fiscal, byte[] data) throws IOException;

    HttpResponse getTicket(String url) throws IOException;

    HttpResponse sendEvent(byte[] data) throws IOException;

    HttpResponse execute(HttpRequest httpRequest) throws IOException;

    HttpResponse synchronizeTime(byte[] data) throws IOException;
}
