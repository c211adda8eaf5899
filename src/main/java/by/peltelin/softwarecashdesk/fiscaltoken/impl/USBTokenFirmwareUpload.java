/*
 * Wraps another firmware uploader and changes device settings only while a transfer runs. Around
 * verify and upload it turns zero-length packets on and raises the device timeout to TIMEOUT. In a
 * finally block it puts back the earlier values, even when the transfer fails. Devices that do not
 * implement ZeroLengthPacketConfigurable get a no-op object that reports false and ignores
 * changes, so the same code path works for them. The consumer is handed straight to the wrapped
 * uploader, which does the transfer and reports progress.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.usb.ZeroLengthPacketConfigurable;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

final class USBTokenFirmwareUpload implements TokenFirmwareUpload {
	/**
	 * Passed to device.setTimeout for the duration of a transfer.
	 */
	private static final int TIMEOUT = 10_000;
	private final HidDevice device;
	private final TokenFirmwareUpload delegate;
	private final ZeroLengthPacketConfigurable zeroLengthPacketConfigurable;

	public USBTokenFirmwareUpload(HidDevice device, TokenFirmwareUpload delegate) {
		this.device = device;
		this.delegate = delegate;
		this.zeroLengthPacketConfigurable = toZeroLengthPacketConfigurable(device);
	}

	private static ZeroLengthPacketConfigurable toZeroLengthPacketConfigurable(HidDevice device) {
		ZeroLengthPacketConfigurable zeroLengthPacketConfigurable;
		// The device object itself is used when it supports the setting; otherwise the no-op
		// object below is used.
		if (device instanceof ZeroLengthPacketConfigurable) {
			zeroLengthPacketConfigurable = (ZeroLengthPacketConfigurable) device;
		} else {
			zeroLengthPacketConfigurable = new ZeroLengthPacketConfigurable() {

				@Override
				public boolean isZeroLengthPacketRequired() {
					return false;
				}

				@Override
				public void setZeroLengthPacketRequired(boolean required) {
					// unsupported
				}
			};
		}
		return zeroLengthPacketConfigurable;
	}

	@Override
	public void verify(byte[] firmware) throws DeviceNotConnectedException, IOException, FirmwareUploadException {
		// The current settings are captured before they change, so the finally block can restore
		// them.
		boolean isZeroLengthPacketRequired = zeroLengthPacketConfigurable.isZeroLengthPacketRequired();
		int timeout = device.getTimeout();
		try {
			zeroLengthPacketConfigurable.setZeroLengthPacketRequired(true);
			device.setTimeout(TIMEOUT);
			delegate.verify(firmware);
		} finally {
			zeroLengthPacketConfigurable.setZeroLengthPacketRequired(isZeroLengthPacketRequired);
			device.setTimeout(timeout);
		}
	}

	@Override
	public void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException {
		boolean isZeroLengthPacketRequired = zeroLengthPacketConfigurable.isZeroLengthPacketRequired();
		int timeout = device.getTimeout();
		try {
			zeroLengthPacketConfigurable.setZeroLengthPacketRequired(true);
			device.setTimeout(TIMEOUT);
			delegate.upload();
		} finally {
			zeroLengthPacketConfigurable.setZeroLengthPacketRequired(isZeroLengthPacketRequired);
			device.setTimeout(timeout);
		}
	}

    @Override
    public void setConsumer(FirmwareUploadConsumer consumer) {
        // Progress comes from the wrapped uploader, so the consumer is registered there.
        delegate.setConsumer(consumer);
    }

}
