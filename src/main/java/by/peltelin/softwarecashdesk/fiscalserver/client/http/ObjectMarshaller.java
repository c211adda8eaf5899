package by.peltelin.softwarecashdesk.fiscalserver.client.http;

import java.io.IOException;

/**
 * Turns the request and response objects into the bytes sent over HTTP and back.
 */
public interface ObjectMarshaller {

    byte[] marshall(Object value) throws IOException;

    <T> T unmarshall(Class<T> type, byte[] data) throws IOException;
}
