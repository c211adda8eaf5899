/*
 * Token session used for firmware work: it checks and applies a PUK code, uploads a firmware image
 * and closes the connection. Upload calls the progress listener in a fixed order around the
 * prepare, verify and upload steps. Disconnect errors from the HID layer are turned into
 * UnpluggedTokenException.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.HidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.Firmware;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadException;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.FirmwareUploadProgress;
import by.peltelin.softwarecashdesk.fiscaltoken.firmware.ProgrammableToken;

import java.io.IOException;

final class DefaultProgrammableToken implements ProgrammableToken {

    private final HidDevice device;
    private final IHidFiscalToken hidFiscalToken;
    private final TokenFirmwareUpload firmwareUpload;
    private final TokenDeviceInfo tokenInfo;

    /**
     * @param device HID-устройство
     * @param hidFiscalToken сессия фискального токена
     * @param tokenFirmwareUpload механизм обновления встроенного ПО
     * @param tokenInfo информация об устройстве
     */
    public DefaultProgrammableToken(HidDevice device, HidFiscalToken hidFiscalToken, TokenFirmwareUpload tokenFirmwareUpload, TokenDeviceInfo tokenInfo) {
        this.device = device;
        this.hidFiscalToken = hidFiscalToken;
        this.firmwareUpload = tokenFirmwareUpload;
        this.tokenInfo = tokenInfo;
    }

    @Override
    public void pukCodeAuth(String puk) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
        // Length is checked against the device limits before any device call, so a null or
        // out-of-range code fails locally. With limits of 6 and 8, a 5-character code is rejected
        // and an 8-character code is passed on.
        if(puk == null || puk.length() < tokenInfo.getPukCodeLength() || puk.length() > tokenInfo.getPukCodeMaxLength())
            throw new TokenAuthorizationException("Неверное значение puk-кода");

        DefaultFiscalSoftwareToken.authorize(hidFiscalToken, DefaultFiscalSoftwareToken.PUK_ROLE, puk);
    }

    @Override
    public void upload(Firmware firmware, final FirmwareUploadProgress firmwareUploadProgress) throws IOException, TokenException, UnpluggedTokenException, FirmwareUploadException {
        // A null listener fails here with NullPointerException before the token is touched. If
        // prepareToUpgrade throws, none of the later callbacks are called.
        firmwareUploadProgress.onBeforePrepareUpload();
        prepareToUpgrade();

        try {
            // Verification runs before onAfterPrepareUpload, so a rejected image ends the
            // operation without any upload callbacks.
            firmwareUpload.verify(firmware.getData());
            firmwareUploadProgress.onAfterPrepareUpload();
            firmwareUploadProgress.onBeforeUpload();

            // The consumer forwards each chunk report from the upload mechanism to the caller's
            // listener, so it is set before upload starts.
            firmwareUpload.setConsumer(new TokenFirmwareUpload.FirmwareUploadConsumer() {
                @Override
                public void onUploading(int uploaded, int total) { firmwareUploadProgress.onUploading(uploaded, total); }
            });
            firmwareUpload.upload();
            firmwareUploadProgress.onAfterUpload();
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }

    @Override
    public void close() throws TokenException, UnpluggedTokenException, IOException {

        // Each close has its own try, so the device is still closed when closing the session
        // fails. Exceptions from both closes are discarded.
        try { hidFiscalToken.close(); } catch (Exception e) { }
        try { device.close(); } catch (Exception e) { }
    }

    private void prepareToUpgrade() throws IOException, TokenException, UnpluggedTokenException {
        try {
            hidFiscalToken.prepareToFirmwareUpgrade();
        } catch (FiscalTokenException e) {
            throw new TokenException(e, e.getCode());
        } catch (DeviceNotConnectedException e) {
            throw new UnpluggedTokenException(e);
        }
    }
}
