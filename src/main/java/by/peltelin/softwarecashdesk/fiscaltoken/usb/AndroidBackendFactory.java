/*
 * Collects the UsbManager, permission intent, device filter and optional settings, then hands them
 * to a new AndroidBackend in createBackend. The setters return the factory so calls can be
 * chained. Settings changed after createBackend do not reach backends already made.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.usb;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import by.peltelin.fiscal.hidapi.shared.Backend;
import by.peltelin.fiscal.hidapi.shared.BackendFactory;

/**
 * Factory for creating Android backends.
 */
public class AndroidBackendFactory extends BackendFactory {
    private final UsbManager usbManager;
    private final PendingIntent permissionIntent;
    private final AndroidHidDeviceFilter deviceFilter;
    /**
     * -1 means unset; createBackend passes the value on only when it is zero or more.
     */
    private int timeout = -1;
    private boolean debugLog = false;
    private boolean zeroLengthPacketNeeded = false;

    public AndroidBackendFactory(final UsbManager usbManager, final PendingIntent permissionIntent, final AndroidHidDeviceFilter deviceFilter) {
        this.usbManager = usbManager;
        this.permissionIntent = permissionIntent;
        this.deviceFilter = deviceFilter;
    }

    public AndroidBackendFactory timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    /**
     * Once turned on, this flag cannot be turned off through the factory.
     */
    public AndroidBackendFactory zeroLengthPacketNeeded() {
        this.zeroLengthPacketNeeded = true;
        return this;
    }

    public AndroidBackendFactory enableDebugLog() {
        this.debugLog = true;
        return this;
    }

    @Override
    public Backend createBackend() {
        final AndroidBackend backend = new AndroidBackend(usbManager, permissionIntent, deviceFilter, zeroLengthPacketNeeded);
        if (timeout >= 0) {
            backend.setTimeout(timeout);
        }
        if (debugLog) {
            backend.enableDebugLog();
        }
        return backend;

    }
}
