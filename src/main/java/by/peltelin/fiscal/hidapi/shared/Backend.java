package by.peltelin.fiscal.hidapi.shared;

import java.io.IOException;
import java.util.List;

/**
 * Lists the attached devices and opens one of them.
 */
public abstract class Backend {

    public abstract List<HidDeviceInfo> enumerateDevices();

    public abstract HidDevice openDevice(HidDeviceInfo hidDeviceInfo) throws IOException;
}
