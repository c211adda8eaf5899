/*
 * Moves raw bytes to and from one USB device by bulk transfers on the interface and endpoints that
 * AndroidBackend sets after construction. Each read and write holds a lock shared by all
 * instances, claims the interface, performs one transfer and releases the interface again. The
 * setters for the interface and endpoints must therefore have run before the first transfer. A
 * write can add an empty terminating packet when it ends on a packet boundary. Timeouts default to
 * 2000 ms, and the overloads without a timeout use the current setting.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.util.Log;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.fiscal.hidapi.usb.ZeroLengthPacketConfigurable;

import java.io.IOException;

class AndroidHidDevice extends HidDevice implements ZeroLengthPacketConfigurable {
    private static final String TAG = "AndroidHidDevice";
    private static final String LOG_TAG = "USBDEBUG";

    private static final int TIMEOUT_MILLIS = 2000;

    /**
     * The lock is static, so transfers on every device opened through this class run one at a
     * time, not just those on one connection.
     */
    private static final Object ioLock = new Object();
    private final UsbDeviceConnection connection;
    private final boolean debugLog;
    private HidDeviceInfo hidDeviceInfo;
    private int timeout = TIMEOUT_MILLIS;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbInterface usbInterface;
    private boolean zeroLengthPacketNeeded;

    private AndroidHidDevice(final UsbDeviceConnection connection, final UsbInterface usbInterface,
                             final UsbEndpoint readEndpoint, final UsbEndpoint writeEndpoint, final boolean zeroLengthPacketNeeded,
                             final boolean debugLog) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
        this.zeroLengthPacketNeeded = zeroLengthPacketNeeded;
        this.debugLog = debugLog;
        setupLogging();
    }

    AndroidHidDevice(final UsbDeviceConnection connection, final boolean zeroLengthPacketNeeded, boolean debugLog) {
        // The interface and endpoints start null and are filled in by AndroidBackend.openDevice
        // through the package-private setters.
        this(connection, null, null, null, zeroLengthPacketNeeded, debugLog);
    }

    @Override
    public int write(byte[] src) throws IOException, DeviceNotConnectedException {
        return write(src, getTimeout());
    }

    @Override
    public int write(byte[] src, int timeout) throws IOException, DeviceNotConnectedException {

        if ((src == null) || (src.length == 0)) {
            throw new IllegalArgumentException("Write data is empty");
        }

        synchronized (ioLock) {
            // A failed claim throws without a release, since nothing was claimed.
            if (!connection.claimInterface(usbInterface, true)) {
                throw new DeviceNotConnectedException("Device not claimed for send/receive data");
            }

            int len = connection.bulkTransfer(writeEndpoint, src, src.length, timeout);
            // Android reports a failed bulk transfer as a negative length. The interface is
            // released before throwing so the next call can claim it.
            if (len < 0) {
                connection.releaseInterface(usbInterface);
                throw new IOException("Error writing " + len);
            }

            // With a 64-byte max packet, a 128-byte write ends exactly on a packet boundary and
            // needs the terminator. A 100-byte write ends with a short packet and sends none. The
            // 5 ms pause comes before the empty packet, and an interrupt cuts the pause short and
            // stays set for the caller.
            if (zeroLengthPacketNeeded && len > 0 && len % getMaxPacketSize() == 0) {
                // Send zero length packet (terminator) if the last packet was exactly the max packet size
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The result of this terminating transfer is not checked; the count returned is
                // that of the data transfer alone.
                connection.bulkTransfer(writeEndpoint, new byte[0], 0, timeout);
            }
            connection.releaseInterface(usbInterface);
            return len;
        }
    }

    @Override
    public void close() {
        connection.close();
    }

    @Override
    public byte[] read() throws IOException, DeviceNotConnectedException {
        return read(getTimeout());
    }

    @Override
    public byte[] read(int timeout) throws IOException, DeviceNotConnectedException {
        // The buffer is one packet long and is returned whole. The received count is dropped, so
        // after a 10-byte reply, bytes 10 to 63 stay zero.
        byte[] buff = new byte[getMaxPacketSize()];
        read(buff, 0, buff.length, timeout);
        return buff;
    }

    @Override
    public int read(byte[] buff, int off, int len) throws IOException, DeviceNotConnectedException {
        return read(buff, off, len, getTimeout());
    }

    @Override
    public int read(byte[] buff, int off, int len, int timeout) throws IOException, DeviceNotConnectedException {
        synchronized (ioLock) {
            boolean claim = connection.claimInterface(usbInterface, true);
            if (!claim) {
                throw new DeviceNotConnectedException("Device not claimed for send/receive data");
            }

            // Reads at most len bytes into buff, starting at index off.
            int readCount = connection.bulkTransfer(readEndpoint, buff, off, len, timeout);
            if (readCount < 0) {
                connection.releaseInterface(usbInterface);
                throw new IOException("Error reading " + readCount);
            }
            connection.releaseInterface(usbInterface);
            return readCount;
        }
    }

    @Override
    public HidDeviceInfo getHidDeviceInfo() {
        return hidDeviceInfo;
    }

    void setHidDeviceInfo(HidDeviceInfo hidDeviceInfo) {
        this.hidDeviceInfo = hidDeviceInfo;
    }

    void setUsbInterface(UsbInterface usbInterface) {
        this.usbInterface = usbInterface;
    }

    void setReadEndpoint(UsbEndpoint readEndpoint) {
        this.readEndpoint = readEndpoint;
    }

    void setWriteEndpoint(UsbEndpoint writeEndpoint) {
        this.writeEndpoint = writeEndpoint;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Fixed at 64 bytes. It sets both the read buffer size and the boundary test in write, and a
     * subclass can override it.
     */
    protected int getMaxPacketSize() {
        return 64;
    }

    private void setupLogging() {
        if (debugLog) {
            Log.e(TAG, "debugLog enabled");
        }
    }

    /**
     * Logs bytes as a hex string at error level under LOG_TAG, and only when debug logging is on.
     */
    private void log(String operation, byte[] bytes) {
        if (debugLog) {
            StringBuilder buf = new StringBuilder();
            for (byte b : bytes) {
                char hexDigit;
                int d = (b >>> 4) & 0x0F;
                int i = 0;
                // The loop runs twice for each byte, first with the high nibble and then with the
                // low one, so 0xA3 becomes "a3". Masking with 0x0F keeps d in 0 to 15, and values
                // above 9 map to a to f.
                do {
                    hexDigit = d >= 0 && d <= 9
                            ? (char) ('0' + d) : (char) ('a' + d - 10);
                    d = b & 0x0F;
                    buf.append(hexDigit);
                } while (i++ < 1);
            }
            Log.e(LOG_TAG, String.format("%s\t%s", operation, buf));
        }
    }

    /**
     * Formats message with args, then puts the operation and a tab in front of it.
     */
    private void log(String operation, String message, Object... args) {
        if (debugLog) {
            Log.e(LOG_TAG, String.format("%s\t%s", operation, String.format(message, args)));
        }
    }

    @Override
    public boolean isZeroLengthPacketRequired() {
        return zeroLengthPacketNeeded;
    }

    @Override
    public void setZeroLengthPacketRequired(boolean zeroLengthPacketRequired) {
        // Takes effect on the next write, since write reads the flag on every call.
        this.zeroLengthPacketNeeded = zeroLengthPacketRequired;
    }
}
