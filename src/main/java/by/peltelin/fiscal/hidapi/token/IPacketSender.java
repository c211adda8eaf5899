package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;

/**
 * @param <W> represents a packet class that holds a request data.
 */
public interface IPacketSender<W extends IPacket> {
    /**
     * Send a packet to device.
     *
     * @param request request packet.
     * @return receive response byte array or throw {@link java.io.IOException} exception.
     */
    byte[] send(W request) throws IOException, DeviceNotConnectedException, FiscalTokenException;
    /**
     * Overload with an explicit receive timeout. The single-argument form leaves the timeout to
     * the implementation.
     */
    byte[] send(W request, int receiveTimeout) throws IOException, DeviceNotConnectedException, FiscalTokenException;
}
