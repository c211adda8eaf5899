/*
 * Wraps raw signature bytes. The only constructor always sets the type to DEFAULT_TYPE, so no
 * other type can be produced.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public class Signature {
    private final static String DEFAULT_TYPE = "cms-si-min/bign";

    private final byte[] value;
    private final String type;

    public Signature(byte[] value) {
        this.value = value;
        this.type = DEFAULT_TYPE;
    }

    public byte[] getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
