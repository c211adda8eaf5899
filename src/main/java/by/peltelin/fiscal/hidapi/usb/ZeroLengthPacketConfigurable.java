package by.peltelin.fiscal.hidapi.usb;

/**
 * Specifies whether devices declared by a particular driver operate with
 * zero-length packets, which must be explicitly transferred by the driver.
 *
 */
public interface ZeroLengthPacketConfigurable {
  /**
   * Queried by the driver; this interface sets no default value.
   */
  boolean isZeroLengthPacketRequired();

  void setZeroLengthPacketRequired(boolean zlpconfig);
}
