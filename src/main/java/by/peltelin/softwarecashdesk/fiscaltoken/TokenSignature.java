/*
 * Token signing operations: reading the signature counter, signing raw bytes, and turning a
 * DeviceEvent into a SignedEvent. Each one can fail with an I/O, unplugged-token or token error.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;

import java.io.IOException;

/*
 * Interface for signing data provided by devices.
 */
public interface TokenSignature {
    long getSignCounter() throws IOException, UnpluggedTokenException, TokenException;

    byte[] sign(byte[] data) throws IOException, UnpluggedTokenException, TokenException;

    SignedEvent signEvent(DeviceEvent event) throws IOException, UnpluggedTokenException, TokenException;
}
