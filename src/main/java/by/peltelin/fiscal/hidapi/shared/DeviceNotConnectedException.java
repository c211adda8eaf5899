package by.peltelin.fiscal.hidapi.shared;

/**
 * The device is gone or can no longer be claimed.
 */
public class DeviceNotConnectedException extends Exception {

    public DeviceNotConnectedException(String message) {
        super(message);
    }
}
