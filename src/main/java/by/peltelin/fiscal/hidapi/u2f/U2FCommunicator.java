package by.peltelin.fiscal.hidapi.u2f;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;

import java.io.IOException;

/**
 * Frames messages into 64-byte HID packets. The first packet holds a 4-byte channel, a command
 * byte, a 2-byte length and 57 payload bytes. Each continuation packet holds the channel, a
 * sequence byte and 59 payload bytes.
 */
public class U2FCommunicator {

  /** Continuation packet header size (channel, sequence number). */
  private static final int CONTINUATION_PACKET_HEADER_LEN = 5;

  /** Continuation packet data length. */
  private static final int CONTINUATION_PACKET_PAYLOAD_LEN = U2FCommunicator.PACKET_LEN - CONTINUATION_PACKET_HEADER_LEN;

  /** First packet header size (channel, command, size). */
  private static final int FIRST_PACKET_HEADER_LEN = 7;

  /** First packet data capacity. */
  private static final int FIRST_PACKET_PAYLOAD_LEN = U2FCommunicator.PACKET_LEN - FIRST_PACKET_HEADER_LEN;

  /**
   * This is a constant variable, so the qualified forward references above see 64, not a default
   * 0. That gives 64 - 7 = 57 and 64 - 5 = 59.
   */
  private static final int PACKET_LEN = 64;

  private static abstract class Debug {
    abstract void debug(String msg, byte data[]);
  }

  private static final class ConsoleDebug extends Debug {
    @Override
    void debug(String msg, byte data[]) {
      System.out.printf(msg);
      for (int i = 0; i < data.length; ++i)
        System.out.printf("%02X ", data[i]);
      System.out.println();
    }
  }

  private static final class EmptyDebug extends Debug {
    @Override
    void debug(String msg, byte data[]) {
    }
  }

  /**
   * Read once at class load. Setting -Du2f.debug=true (any case) makes every packet print as hex.
   */
  private static final Debug DEBUGGER = "true".equalsIgnoreCase(System.getProperty("u2f.debug", "false"))
      ? new ConsoleDebug() : new EmptyDebug();

  /** Channel id to send/expect in request/response messages. */
  private final int channel;

  private final HidDevice device;

  /**
   * @param channelId channel id to send/expect in request/response messages
   * @param device HID device, on which U2F operations have to be performed
   */
  public U2FCommunicator(int channelId, HidDevice device) {
    this.channel = channelId;
    this.device = device;
  }

  /**
   * Sends data to the device using the default HID timeout.
   *
   * @param command message command (function)
   * @param payload message body
   * @return number of written bytes of data
   *
   * @see #write(int, byte[], int)
   */
  public int write(int command, byte[] payload) throws IOException, DeviceNotConnectedException {
    return write(command, payload, device.getTimeout());
  }

  /**
   * Sends data to the device using the specified timeout. In order to handle messages bigger than 'PACKET_LEN - 7' bytes,
   * if necessary, data is split into several continuation packets.
   * 
   * @param command message command (function)
   * @param payload message body
   * @param timeout timeout to use in HID operations
   * @return number of written bytes of data
   *
   */
  public int write(int command, byte[] payload, int timeout) throws IOException, DeviceNotConnectedException {
    int payloadLength = payload.length;
    int continuationsCount = calculateContinuationPacketCount(payloadLength);

    // The whole message goes out in one write of (1 + continuations) * 64 bytes. For example, 120
    // payload bytes leave 63 after the first packet, so 2 continuations and 192 bytes.
    int buffLength = PACKET_LEN + continuationsCount * PACKET_LEN;
    byte[] buff = new byte[buffLength];
    buff[0] = (byte) (channel >>> 24);
    buff[1] = (byte) (channel >>> 16);
    buff[2] = (byte) (channel >>> 8);
    buff[3] = (byte) (channel);
    buff[4] = (byte) command;
    // The length is two bytes, high byte first, so only its low 16 bits reach the device.
    buff[5] = (byte) (payloadLength >> 8);
    buff[6] = (byte) (payloadLength);
    System.arraycopy(payload, 0, buff, FIRST_PACKET_HEADER_LEN,
        Math.min(payloadLength, FIRST_PACKET_PAYLOAD_LEN));

    // Sequence of continuation packets for payload
    if (continuationsCount > 0) {
      int buffPos = PACKET_LEN;
      int payloadPos = FIRST_PACKET_PAYLOAD_LEN;
      for (int i = 0; i < continuationsCount; i++) {
        buff[buffPos++] = (byte) (channel >>> 24);
        buff[buffPos++] = (byte) (channel >>> 16);
        buff[buffPos++] = (byte) (channel >>> 8);
        buff[buffPos++] = (byte) (channel);
        // Sequence numbers start at 0 with the first continuation packet.
        buff[buffPos++] = (byte) (i);

        int length = Math.min(payloadLength - payloadPos, CONTINUATION_PACKET_PAYLOAD_LEN);
        System.arraycopy(payload, payloadPos, buff, buffPos, length);

        // Advances by the full payload size even when the last chunk is shorter, so every packet
        // keeps its 64-byte slot with zero padding.
        buffPos += CONTINUATION_PACKET_PAYLOAD_LEN;
        payloadPos += length;
      }
    }

    return send(buff, timeout);
  }

  /**
   * Ceiling division over the bytes left after the first packet. For example, 57 gives 0, 58 gives
   * 1, 116 gives 1 and 117 gives 2.
   */
  private int calculateContinuationPacketCount(long payloadLength) {
    if (payloadLength <= FIRST_PACKET_PAYLOAD_LEN) {
      return 0;
    }

    long continuationLength = payloadLength - FIRST_PACKET_PAYLOAD_LEN;
    if (continuationLength % CONTINUATION_PACKET_PAYLOAD_LEN == 0) {
      return (int) (continuationLength / CONTINUATION_PACKET_PAYLOAD_LEN);
    }

    return (int) Math.floor(continuationLength / CONTINUATION_PACKET_PAYLOAD_LEN) + 1;
  }

  private int send(byte[] data, int timeout) throws IOException, DeviceNotConnectedException {
    debug("write next packet: ", data);

    return device.write(data, timeout);
  }

  private void debug(final String msg, final byte[] data) {
    DEBUGGER.debug(msg, data);
  }

  /**
   * Reads data from the HID device, using the default timeout.
   *
   * @param cmd message command (function) to expect
   * @return message body
   * @throws IOException
   *
   * @see #read(int, int)
   */
  public byte[] read(int cmd) throws IOException, DeviceNotConnectedException {
    return readAll(cmd, device.getTimeout());
  }

  /**
   * Reads data from the HID device, using the specified timeout
   *
   * @param cmd message command (function) to expect
   * @param timeout timeout to use in HID operations
   * @return message body
   * @throws IOException
   */
  public byte[] read(int cmd, int timeout) throws IOException, DeviceNotConnectedException {
    return readAll(cmd, timeout);
  }

  private byte[] readAll(int cmd, int timeout) throws IOException, DeviceNotConnectedException {
    int counter = 0;
    final byte[] data = device.read(timeout);

    debug("read packet [" + (counter++) + "] ", data);

    if (data.length < FIRST_PACKET_HEADER_LEN) {
      throw new IOException("Invalid packet received");
    }

    final byte[] channelArray = new byte[4];
    final byte[] commandArray = new byte[1];
    final byte[] lenArray = new byte[2];

    System.arraycopy(data, 0, channelArray, 0, channelArray.length);
    System.arraycopy(data, channelArray.length, commandArray, 0, commandArray.length);
    System.arraycopy(data, channelArray.length + commandArray.length, lenArray, 0, lenArray.length);

    final int channel = bytesToInt(channelArray);
    // The command is compared as an unsigned value 0..255, so cmd must be passed in that range and
    // not as a negative byte.
    final int command = bytesToInt(commandArray, commandArray.length);
    final int payloadLength = bytesToInt(lenArray, lenArray.length);

    if (channel != this.channel) {
      throw new IOException("Unexpected channel \"" + channel + "\" received");
    }
    if (cmd != command) {
      throw new IOException("Invalid command \"" + command + "\" received");
    }

    final byte[] buff = new byte[payloadLength];
    System.arraycopy(data, FIRST_PACKET_HEADER_LEN, buff, 0, Math.min(payloadLength, FIRST_PACKET_PAYLOAD_LEN));

    // Receiving sequence of continuation packets for payload
    int continuationsCount = calculateContinuationPacketCount(payloadLength);
    if (continuationsCount > 0) {
      // All continuation packets are read in one call of count * 64 bytes. Their 5-byte headers
      // are stepped over without being inspected.
      final byte[] result = readNext(continuationsCount * PACKET_LEN, timeout);

      int srcPos = 0;
      int dstPos = FIRST_PACKET_PAYLOAD_LEN;
      for (int i = 0; i < continuationsCount; i++) {
        srcPos += CONTINUATION_PACKET_HEADER_LEN;
        int length = Math.min(payloadLength - dstPos, CONTINUATION_PACKET_PAYLOAD_LEN);
        System.arraycopy(result, srcPos, buff, dstPos, length);

        srcPos += CONTINUATION_PACKET_PAYLOAD_LEN;
        dstPos += length;
      }
    }

    return buff;
  }

  private byte[] readNext(final int length, int timeout) throws IOException, DeviceNotConnectedException {
    final byte[] buff = new byte[length];
    device.read(buff, 0, buff.length, timeout);

    return buff;
  }

  private final int bytesToInt(byte[] bytes) {
    return bytesToInt(bytes, 4);
  }

  /**
   * Big-endian with unsigned bytes, so {0x01, 0x02} gives 258. Four bytes with the top bit set
   * give a negative int.
   */
  private final int bytesToInt(byte[] bytes, int length) {
    int val = 0;
    if (length > 4) {
      throw new RuntimeException("Too big to fit in int");
    }
    for (int i = 0; i < length; i++) {
      val <<= 8;
      val |= bytes[i] & 0xFF;
    }
    return val;
  }

}
