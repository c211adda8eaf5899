// Part of the SKO stand-in (see TokenStandIn): Robolectric's UsbManager shadow with the
// requestPermission it lacks. A request waits, as the system's dialog does, until the start (or a
// test) answers it as Android does when the user allows (permission is granted) or denies: the app's
// PendingIntent is sent with the device and EXTRA_PERMISSION_GRANTED.
package start;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowTokenUsbManager extends ShadowUsbManager {
    private final Queue<Object[]> requests = new ConcurrentLinkedQueue<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        requests.add(new Object[] {device, pendingIntent});
    }

    /** Allows every request the app made so far through the context's UsbManager. */
    public static void grantRequested(Context context) throws PendingIntent.CanceledException {
        answerRequested(context, true);
    }

    /** Answers every request the app made so far, as the user allows or denies it; gives how many there were. */
    public static int answerRequested(Context context, boolean allow) throws PendingIntent.CanceledException {
        ShadowTokenUsbManager shadow = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
        int answered = 0;
        for (Object[] request; (request = shadow.requests.poll()) != null; answered++) {
            UsbDevice device = (UsbDevice) request[0];
            if (allow) {
                shadow.grantPermission(device);
            }
            ((PendingIntent) request[1]).send(context, 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        }
        return answered;
    }
}
