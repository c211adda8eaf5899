/*
 * Sends a byte packet to the device as one U2F command and reads the reply for that same command.
 * The communicator is created on first use and then reused for every later send on this instance,
 * so all traffic goes over one channel.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.u2f.U2FCommunicator;

import java.io.IOException;

class U2FSender implements IPacketSender<BytePacket> {

    public static final int cmdToken = 0xC0;
    public static final int cmdPing = 0x81;

    /**
     * Channel handed to the communicator; enrollChannel always returns this value.
     */
    private static final int DEFAULT_CHANNEL = 0x0100;

    private final HidDevice device;
    /**
     * Command code used for both the write and the read; the one-argument constructor sets it to
     * cmdToken.
     */
    private final int command;
    private U2FCommunicator u2f;

    public U2FSender(HidDevice device) {
        this(device, cmdToken);
    }

    public U2FSender(HidDevice device, int command) {
        this.device = device;
        this.command = command;
    }

    private int enrollChannel() {
        return DEFAULT_CHANNEL;
    }

    private U2FCommunicator getU2f() {
        if (u2f == null) {
            u2f = new U2FCommunicator(enrollChannel(), device);
        }
        return u2f;
    }

    @Override
    public byte[] send(final BytePacket packet) throws IOException, DeviceNotConnectedException {
        U2FCommunicator u2f = getU2f();

        // A negative write count becomes an IOException here, so no read is attempted after a
        // failed write.
        writeAndCheck(u2f, command, packet.getArray());

        return u2f.read(command);
    }

    private int writeAndCheck(U2FCommunicator communicator, int command, byte[] packet)
            throws IOException, DeviceNotConnectedException {

        int written = communicator.write(command, packet);

        if (written < 0) {
            throw new IOException("Error sending data to the device");
        }

        return written;
    }

    @Override
    public byte[] send(final BytePacket packet, int timeout)
            throws IOException, DeviceNotConnectedException, FiscalTokenException {

        U2FCommunicator u2f = getU2f();

        // The same timeout value is passed to both the write and the read.
        writeAndCheck(u2f, command, packet.getArray(), timeout);

        return u2f.read(command, timeout);
    }

    private int writeAndCheck(U2FCommunicator communicator, int command, byte[] packet, int timeout)
            throws IOException, DeviceNotConnectedException {

        int written = communicator.write(command, packet, timeout);

        if (written < 0) {
            throw new IOException("Error sending data to the device");
        }

        return written;
    }

}
