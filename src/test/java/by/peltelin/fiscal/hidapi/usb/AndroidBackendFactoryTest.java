/*
 * Exercises the backend made by AndroidBackendFactory against Manager and Connection subclasses
 * that return fixed devices and record what is done to them. device() registers, under its path, a
 * UsbDevice with one interface that has bulk endpoints in and out; the name it is given is used as
 * both interface name and product string. Manager returns the same Connection for every open;
 * Connection asserts which endpoint each transfer uses, records writes and fills reads with 7. The
 * tests cover filtering by interface, asking for permission, an unplugged device, the zero-length
 * packet and a partial read buffer.
 */
package by.peltelin.fiscal.hidapi.usb;

import android.app.PendingIntent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidBackendFactory;
import by.peltelin.softwarecashdesk.fiscaltoken.usb.AndroidHidDeviceFilter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Android backend over a UsbManager and a UsbDeviceConnection that record what is done to
 * them.
 */
public class AndroidBackendFactoryTest {
    /**
     * UsbDevice.Builder.build takes a serial reader; this one returns "1" for any package.
     */
    private static final IUsbSerialReader SERIAL = new IUsbSerialReader() {
        @Override
        public String getSerial(String packageName) {
            return "1";
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
    /**
     * Address 0x81 has the direction bit set, so it is the IN endpoint and 0x01 the OUT one; both
     * are bulk with 64-byte packets.
     */
    private final UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private final UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
    private final Connection connection = new Connection();
    private final Manager manager = new Manager();

    private UsbDevice device(String name, String interfaceName) {
        // Interface name and product string both receive interfaceName, so the filter tests do not
        // show which of the two decides.
        UsbInterface usbInterface = new UsbInterface(0, 0, interfaceName, 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x28A1, 0x0A01, 0, 0, 0, "maker", interfaceName, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(SERIAL);
        // Keyed by path, so getDeviceList returns every device registered so far.
        manager.devices.put(name, device);
        return device;
    }

    private Backend backend(AndroidBackendFactory factory) {
        return factory.createBackend();
    }

    private HidDevice openToken(AndroidBackendFactory factory) throws Exception {
        device("/dev/bus/usb/001/002", "PELTELIN SKO");
        Backend backend = backend(factory);
        return backend.openDevice(backend.enumerateDevices().get(0));
    }

    @Test
    public void onlyDevicesWithTokenInterfaceAreListed() {
        device("/dev/bus/usb/001/002", "PELTELIN SKO");
        device("/dev/bus/usb/001/003", "KEYBOARD");

        List<HidDeviceInfo> devices = backend(new AndroidBackendFactory(manager, null, new AndroidHidDeviceFilter()))
                .enumerateDevices();

        assertEquals(1, devices.size());
        assertEquals("PELTELIN SKO", devices.get(0).getProductString());
    }

    @Test
    public void deviceWithoutPermissionIsAskedForAndLeftOut() {
        UsbDevice token = device("/dev/bus/usb/001/002", "PELTELIN SKO");
        // hasPermission now fails for every device, so enumeration must request permission and
        // leave the device out.
        manager.permission = false;

        List<HidDeviceInfo> devices = backend(new AndroidBackendFactory(manager, null, new AndroidHidDeviceFilter()))
                .enumerateDevices();

        assertTrue(devices.isEmpty());
        assertSame(token, manager.asked);
    }

    @Test(expected = DeviceNotConnectedException.class)
    public void writeToUnpluggedDeviceThrowsDeviceNotConnected() throws Exception {
        HidDevice device = openToken(new AndroidBackendFactory(manager, null, new AndroidHidDeviceFilter()));
        // plugged only changes claimInterface, so the expected exception shows that write fails
        // once the interface cannot be claimed.
        connection.plugged = false;

        device.write(new byte[64]);
    }

    @Test
    public void writeOfWholePacketsIsEndedByZeroLengthPacket() throws Exception {
        HidDevice device = openToken(new AndroidBackendFactory(manager, null, new AndroidHidDeviceFilter())
                .zeroLengthPacketNeeded());

        // 128 bytes are two whole 64-byte packets; they are expected as one 128-byte transfer
        // followed by an empty one.
        device.write(new byte[128]);

        assertEquals(2, connection.writes.size());
        assertEquals(128, connection.writes.get(0).length);
        assertEquals(0, connection.writes.get(1).length);
    }

    @Test
    public void readFillsOnlyTheGivenPartOfTheBuffer() throws Exception {
        HidDevice device = openToken(new AndroidBackendFactory(manager, null, new AndroidHidDeviceFilter()));
        byte[] buff = new byte[8];

        // Only buff[2..5] are filled with 7 and the returned count is 4; bytes outside that range
        // stay 0.
        assertEquals(4, device.read(buff, 2, 4));

        assertArrayEquals(new byte[] {0, 0, 7, 7, 7, 7, 0, 0}, buff);
    }

    private final class Manager extends UsbManager {
        final HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
        boolean permission = true;
        UsbDevice asked;

        Manager() {
            super(null, null);
        }

        @Override
        public HashMap<String, UsbDevice> getDeviceList() {
            return devices;
        }

        @Override
        public boolean hasPermission(UsbDevice device) {
            return permission;
        }

        @Override
        public void requestPermission(UsbDevice device, PendingIntent pi) {
            asked = device;
        }

        /**
         * Every open returns the one shared connection, so tests can set plugged and read writes
         * through the field.
         */
        @Override
        public UsbDeviceConnection openDevice(UsbDevice device) {
            return connection;
        }
    }

    private final class Connection extends UsbDeviceConnection {
        final List<byte[]> writes = new ArrayList<byte[]>();
        boolean plugged = true;

        Connection() {
            super(null);
        }

        @Override
        public boolean claimInterface(UsbInterface intf, boolean force) {
            return plugged;
        }

        @Override
        public boolean releaseInterface(UsbInterface intf) {
            return true;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            assertSame(out, endpoint);
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            writes.add(data);
            return length;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // The form with offset is used for reads: it must target in, and it fills the whole
            // requested range with 7 and reports its full length.
            assertSame(in, endpoint);
            Arrays.fill(buffer, offset, offset + length, (byte) 7);
            return length;
        }

        @Override
        public void close() {
        }
    }
}
