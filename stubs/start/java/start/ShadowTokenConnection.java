// Part of the SKO stand-in (see TokenStandIn): a Robolectric shadow of UsbDeviceConnection that
// carries the bulk transfers of a connection to the stand-in token it was opened on, and its
// answers back. Robolectric's own shadow only records what is written.
package start;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowTokenConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private volatile boolean closed;

    /** None once this connection is closed: a closed connection reaches no device. */
    private TokenStandIn token() {
        if (closed) {
            return null;
        }
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return TokenStandIn.of(device);
    }

    /** A connection to no plugged stand-in cannot claim its interface, as an unplugged device. */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return token() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        TokenStandIn token = token();
        if (token == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            return token.write(Arrays.copyOfRange(buffer, offset, offset + length), length);
        }
        return token.read(buffer, offset, length);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
