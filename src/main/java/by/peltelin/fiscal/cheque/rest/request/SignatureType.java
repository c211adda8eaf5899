/*
 * Signature types with the names they carry in JSON: Jackson writes getValue and reads a name back
 * through forValue.
 */
package by.peltelin.fiscal.cheque.rest.request;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SignatureType {
    CMS_SI_MIN_BIGN("cms-si-min/bign");

    private final String value;

    SignatureType(String value) {
        this.value = value;
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @JsonCreator
    public static SignatureType forValue(String value) {
        // The loop compares names exactly, case included. A name matching no constant ends in
        // IllegalArgumentException, so the request cannot be read.
        for (SignatureType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown signature type " + value);
    }
}
