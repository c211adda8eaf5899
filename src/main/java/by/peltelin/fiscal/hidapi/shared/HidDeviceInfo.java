package by.peltelin.fiscal.hidapi.shared;

/**
 * Describes an attached device as its backend lists it; Backend.openDevice takes it back.
 */
public abstract class HidDeviceInfo {

    public abstract short getVendorId();

    public abstract short getProductId();

    public abstract String getManufacturerString();

    public abstract String getProductString();

    public abstract String getSerialNumberString();

    public abstract String getDeviceId();
}
