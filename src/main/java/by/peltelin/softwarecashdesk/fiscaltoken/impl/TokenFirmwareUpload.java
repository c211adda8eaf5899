/*
 * Two-step firmware transfer: verify takes the image first, then upload sends it. A consumer can
 * be registered to receive progress as bytes sent so far and the total.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;

import java.io.IOException;

interface TokenFirmwareUpload {

	void verify(byte[] firmware) throws DeviceNotConnectedException, IOException, FirmwareUploadException;

	void upload() throws DeviceNotConnectedException, IOException, FirmwareUploadException;

	void setConsumer(FirmwareUploadConsumer consumer);

	interface FirmwareUploadConsumer {

		/**
		 * In DefaultTokenFirmwareUpload, uploaded is the offset after the block just sent and
		 * total is the image length.
		 */
		void onUploading(int uploaded, int total);

	}

}
