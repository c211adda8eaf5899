/*
 * Sends a firmware image to a HID token in blocks whose sizes the device sets. verify writes the
 * start command, reads the first block length from the reply, then streams the whole image from
 * offset 0. It keeps that length and the image in a VerifiedFirmware so that upload can stream the
 * same bytes again without a new start command. A reply with a non-zero status byte stops the
 * transfer with FirmwareUploadException. verify must finish without error before upload is called,
 * and the optional consumer gets progress after each block.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

class DefaultTokenFirmwareUpload implements TokenFirmwareUpload {

	// Command sent before a firmware transfer; the reply carries the first block length
	private static final byte[] MAGIC = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) 0x83, 0x00, 0x04,
	            0x00, 0x13, 0x00, 0x00 };
	private final HidDevice device;
	private FirmwareUploadConsumer consumer;
	private VerifiedFirmware verifiedFirmware;

	public DefaultTokenFirmwareUpload(HidDevice hidDevice) {
		this.device = hidDevice;
	}

	@Override
	public void verify(byte[] bytes) throws DeviceNotConnectedException, IOException, FirmwareUploadException {
		device.write(MAGIC);
		byte[] ans = device.read();
		int blockLength = nextBlockLength(ans);
		transferBufByBlocks(bytes, 0, blockLength);
		verifiedFirmware = new VerifiedFirmware(blockLength, bytes);
	}

	@Override
	public void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException {
		if (verifiedFirmware == null) {
			throw new IllegalStateException("Firmware must be checked before upload into device");
		}
		// The image is replayed from the start, using the first block length recorded during
		// verify.
		transferBufByBlocks(verifiedFirmware.firmware, 0, verifiedFirmware.firstTransferLength);
	}

	@Override
	public void setConsumer(FirmwareUploadConsumer consumer) {
		this.consumer = consumer;
	}

	/**
	 * Sends one block, clamped to the bytes left, then recurses with the length from the device's
	 * reply, and stops when the device asks for 0 bytes; e.g. 100 bytes with lengths 64 then 64
	 * sends 64, then 36. Returns the final offset.
	 */
	private int transferBufByBlocks(byte[] data, final int offset, int blockLength)
	            throws DeviceNotConnectedException, IOException, FirmwareUploadException {
		int dataSize = data.length;
		if (offset > dataSize) {
			throw new IllegalStateException("offset is bigger than buffer length");
		}
		if (blockLength == 0) {
			return offset;
		}
		int actualLength = blockLength;
		if (offset + blockLength > dataSize) {
			actualLength = dataSize - offset;
		}
		byte[] buf = new byte[actualLength];
		System.arraycopy(data, offset, buf, 0, actualLength);
		device.write(buf);
		byte[] ans = device.read();
		int nextBlockLength = nextBlockLength(ans);
		// Progress is reported as bytes sent so far against the image size, e.g. 64 of 100 after
		// the first block.
		if (consumer != null) {
			consumer.onUploading(offset + actualLength, dataSize);
		}
		return transferBufByBlocks(data, offset + actualLength, nextBlockLength);
	}

	// Reply: status byte, then the next block length as little-endian 16 bits
	private int nextBlockLength(byte[] b) throws FirmwareUploadException {
		if ((b[0]) != 0) {
			throw new FirmwareUploadException(b[0]);
		}
		// Example: reply {0, 0x40, 0x01} gives 0x0140 = 320 bytes for the next block.
		return (b[2] & 0xff) << 8 | (b[1] & 0xff);
	}

	private class VerifiedFirmware {
		final int firstTransferLength;
		final byte[] firmware;

		public VerifiedFirmware(int firstTransferLength, byte[] firmware) {
			this.firstTransferLength = firstTransferLength;
			this.firmware = firmware;
		}
	}

}
