package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

/**
 * Accepts a device whose first interface, the one AndroidBackend opens, is named as a token's:
 * its name contains INTERFACE_NAME.
 */
public class AndroidHidDeviceFilter {
    private static final String INTERFACE_NAME = "PELTELIN";

    boolean isDeviceAcceptable(HidDeviceInfo hidDeviceInfo) {
        UsbDevice usbDevice = ((AndroidHidDeviceInfo) hidDeviceInfo).getUsbDevice();
        if (usbDevice.getInterfaceCount() == 0) {
            return false;
        }
        UsbInterface usbInterface = usbDevice.getInterface(0);
        return usbInterface.getName() != null && usbInterface.getName().contains(INTERFACE_NAME);
    }
}
