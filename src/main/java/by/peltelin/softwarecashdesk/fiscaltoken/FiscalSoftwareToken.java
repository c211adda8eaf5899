package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;

/**
 * One object covers a whole opened token: fiscal memory, the document queue, signing, time sync,
 * server keys and memory maintenance. After logOut, calls that need authorization require a new
 * pinCodeAuth. When the pin is blocked, pukCodeAuth authorizes instead. changePinCode must then
 * set a new pin no longer than TokenDeviceInfo.getPinCodeMaxLength(). getDeviceInfo is the only
 * method here that declares no checked exceptions. getNextChequeNumber is declared with the same
 * signature in TokenManagedFiscalMemory and UserManagedFiscalMemory, so an implementation supplies
 * one method that serves both. The IOException declared almost everywhere comes from the token
 * driver, and the javadoc allows callers to log or ignore it.
 */
public interface FiscalSoftwareToken extends TokenManagedFiscalMemory, UserManagedFiscalMemory, PurgeableDocumentQueue, TokenSignature, TimeSynchronization, ServerKeySet, DocumentQueueElementAccess, TokenMemory {

    /**
     * Authorizes user by pin-code
     * @param pinCode user's pass-code
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenAuthorizationException if pin-code was incorrect
     * @throws TokenException if something unusual happens with the token
     */
    void pinCodeAuth(String pinCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * Authorizes user by puk-code. This feature is used when pin is blocked
     * and new one should be assigned. In this case it's necessary to call
     * changePinCode() method.
     * @param pukCode puk-code that is used for authorization
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenAuthorizationException if puk-code was incorrect
     * @throws TokenException if something unusual happens with the token
     */
    void pukCodeAuth(String pukCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException;

    /**
     * Logs user out. After this command all authorization data ends no longer
     * valid. To use commands/methods that requires authorization it's necessary
     * to authorize again.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void logOut() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Obtains TokenDeviceInfo instance from this device.
     * @return the instance of TokenDeviceInfo for this device
     */
    TokenDeviceInfo getDeviceInfo();

    /**
     * Obtains TokenRegistrationInfo instance from this token. For additional
     * details see the corresponding method.
     * @return the instance of TokenRegistrationInfo for this token
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    TokenRegistrationInfo getTokenRegistrationInfo() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Enables low-power-mode.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void enableLowPowerMode() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Sets user-defined label on device display.
     *
     * @param label label text to be shown
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Closes the device
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void close() throws IOException, TokenException, UnpluggedTokenException;

    /**
     * Changes user-entered pin-code to new one.
     * @param pinCode new pinCode to be set. Max length is defined by {@link TokenDeviceInfo#getPinCodeMaxLength()}
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void changePinCode(String pinCode) throws IOException, TokenException, UnpluggedTokenException;

}
