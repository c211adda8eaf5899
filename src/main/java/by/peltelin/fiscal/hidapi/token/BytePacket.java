package by.peltelin.fiscal.hidapi.token;

/**
 * A request that is already serialized to the bytes sent on the wire.
 */
class BytePacket implements IPacket {
    private final byte[] array;

    BytePacket(byte[] array) {
        this.array = array;
    }

    byte[] getArray() {
        return array;
    }
}
