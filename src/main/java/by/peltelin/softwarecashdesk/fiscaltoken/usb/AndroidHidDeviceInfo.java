/*
 * Exposes an Android UsbDevice through the HidDeviceInfo accessors, and each accessor reads the
 * wrapped device when called.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.hardware.usb.UsbDevice;

import by.peltelin.fiscal.hidapi.shared.HidDeviceInfo;

public class AndroidHidDeviceInfo extends HidDeviceInfo {
    private UsbDevice usbDevice;

    AndroidHidDeviceInfo(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    @Override
    public short getVendorId() {
        // The cast wraps vendor ids above 32767 to negative values, so 40000 comes back as -25536;
        // product ids behave the same way.
        return (short) usbDevice.getVendorId();
    }

    @Override
    public short getProductId() {
        return (short) usbDevice.getProductId();
    }

    @Override
    public String getManufacturerString() {
        return usbDevice.getManufacturerName();
    }

    @Override
    public String getProductString() {
        return usbDevice.getProductName();
    }

    @Override
    public String getSerialNumberString() {
        return usbDevice.getSerialNumber();
    }

    @Override
    public String getDeviceId() {
        // Android's numeric device id, as a decimal string.
        return String.valueOf(usbDevice.getDeviceId());
    }

    /**
     * Package-private so that AndroidBackend can recover the device to check permission and open
     * it.
     */
    UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public String toString() {
        return usbDevice.toString();
    }
}
