/*
 * Lists attached USB devices through the Android UsbManager and opens them as HID devices for the
 * fiscal-token code. enumerateDevices wraps each device in an AndroidHidDeviceInfo and keeps those
 * that the optional filter accepts and that already have permission; for the rest it asks for
 * permission. openDevice turns such an info back into its UsbDevice, opens a connection and builds
 * an AndroidHidDevice with the interface, endpoints, timeout and flags this backend holds. Set the
 * timeout and debug logging before calling openDevice so that they reach the devices it opens.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

class AndroidBackend extends Backend {
    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;
    private final AndroidHidDeviceFilter deviceFilter;
    private final boolean zeroLengthPacketNeeded;
    /**
     * A negative value means no timeout was set, so opened devices keep their own default.
     */
    private int timeout = -1;
    private boolean debugLog = false;

    AndroidBackend(final UsbManager usbManager, final PendingIntent permissionIntent,
                   final AndroidHidDeviceFilter deviceFilter, final boolean zeroLengthPacketNeeded) {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
        this.deviceFilter = deviceFilter;
        this.zeroLengthPacketNeeded = zeroLengthPacketNeeded;
    }

    @Override
    public List<HidDeviceInfo> enumerateDevices() {
        List<HidDeviceInfo> hidDeviceInfos = new LinkedList<HidDeviceInfo>();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice usbDevice : deviceList.values()) {
            HidDeviceInfo hidDeviceInfo = new AndroidHidDeviceInfo(usbDevice);
            if (isDeviceAccepted(hidDeviceInfo)) {
                // A device without permission gets a request through permissionIntent but is left
                // out of this result; a later call lists it once access has been granted.
                if (checkAndAskForPermission(hidDeviceInfo)) {
                    hidDeviceInfos.add(hidDeviceInfo);
                }
            }
        }
        return hidDeviceInfos;
    }

    private boolean checkAndAskForPermission(HidDeviceInfo hidDeviceInfo) {
        // The cast requires an info made by this class; any other HidDeviceInfo subtype throws
        // ClassCastException.
        UsbDevice usbDevice = ((AndroidHidDeviceInfo) hidDeviceInfo).getUsbDevice();
        boolean hasPermission = usbManager.hasPermission(usbDevice);
        if (!hasPermission) {
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
        return hasPermission;
    }

    @Override
    public HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException {
        UsbDevice usbDevice = ((AndroidHidDeviceInfo) hidDeviceInfo).getUsbDevice();
        UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(usbDevice);


        AndroidHidDevice hidDevice = new AndroidHidDevice(usbDeviceConnection, zeroLengthPacketNeeded, debugLog);
        hidDevice.setHidDeviceInfo(hidDeviceInfo);

        if (getTimeout() >= 0) {
            hidDevice.setTimeout(getTimeout());
        }

        UsbInterface dataInterface;
        // Only the first interface is used, as the data interface.
        dataInterface = usbDevice.getInterface(0);

        if (!usbDeviceConnection.claimInterface(dataInterface, true)) {
            usbDeviceConnection.close();
            throw new IOException("Could not claim data interface.");
        }
        hidDevice.setUsbInterface(dataInterface);

        int count = dataInterface.getEndpointCount();
        // An OUT endpoint becomes the write endpoint and any other endpoint becomes the read
        // endpoint; when several share a direction, the last one in the list wins.
        for (int j = 0; j < count; j++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(j);
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                hidDevice.setWriteEndpoint(endpoint);
            } else {
                hidDevice.setReadEndpoint(endpoint);
            }
        }
        // The claim above only confirms that the interface can be taken. It is released here, and
        // AndroidHidDevice claims it again around each transfer.
        usbDeviceConnection.releaseInterface(dataInterface);

        return hidDevice;
    }

    private int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void enableDebugLog() {
        this.debugLog = true;
    }

    private boolean isDeviceAccepted(HidDeviceInfo hidDeviceInfo) {
        // With no filter, every device is accepted.
        if (deviceFilter == null) {
            return true;
        }
        return deviceFilter.isDeviceAcceptable(hidDeviceInfo);
    }
}
