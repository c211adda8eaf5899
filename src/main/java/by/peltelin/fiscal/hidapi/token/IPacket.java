package by.peltelin.fiscal.hidapi.token;

/**
 * A request that an IPacketSender sends to the device.
 */
public interface IPacket {
}
