/*
 * Implements ObjectMarshaller with one ObjectMapper, configured when the instance is built and
 * reused for every call.
 */
package by.peltelin.softwarecashdesk.fiscalserver.client.http.impl;

import by.peltelin.softwarecashdesk.fiscalserver.client.http.ObjectMarshaller;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON through Jackson: null fields are left out, fields the types do not know are skipped.
 */
public class JacksonObjectMarshaller implements ObjectMarshaller {

    /**
     * NON_NULL drops null fields on writing, so an unset certificate is left out rather than sent
     * as null. Tolerating unknown properties means extra fields in a server answer are ignored
     * instead of failing the read.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public byte[] marshall(Object value) throws IOException {
        return mapper.writeValueAsBytes(value);
    }

    @Override
    public <T> T unmarshall(Class<T> type, byte[] data) throws IOException {
        // Malformed bytes or a mismatch with the type surface as IOException subtypes thrown by
        // Jackson.
        return mapper.readValue(data, type);
    }
}
