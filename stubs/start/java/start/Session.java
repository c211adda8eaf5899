// The start's session under Robolectric: plays the Android system's part for the app and no more
// (runs the services it starts, lets the main looper run, prints the broadcasts it sends), reads
// one JSON command per line on standard input, queries the app's provider with it and prints each
// row as code<TAB>description. It plugs in the SKO stand-in (TokenStandIn) and, as Android does when
// the user allows, grants the USB permission the app asks for and delivers the permission broadcast.
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTokenUsbManager.class, ShadowTokenConnection.class})
public class Session {
    static final Uri PROVIDER = Uri.parse("content://by.calrimex.titan.fiscalservice");
    static final String NOTIFICATION = "by.calrimex.titan.FiscalService.notification";
    private static final String END = new String("end of input");

    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TokenStandIn.plug(app);
        VendorServerStandIn.start();
        FiscalServerStandIn.start();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast\t" + intent.getStringExtra("id") + "\t" + intent.getStringExtra("message"));
            }
        }, new IntentFilter(NOTIFICATION), Context.RECEIVER_EXPORTED);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            runSystem(app);
            String line = lines.poll(100, TimeUnit.MILLISECONDS);
            if (line == END) {
                break;
            }
            if (line == null || line.isBlank()) {
                continue;
            }
            try (Cursor cursor = app.getContentResolver().query(PROVIDER, null, line, null, null)) {
                while (cursor.moveToNext()) {
                    System.out.println(cursor.getInt(0) + "\t" + cursor.getString(1));
                }
            }
            System.out.flush();
        }
        runSystem(app);
    }

    /**
     * Answers the app's USB permission requests, delivers what the app posted to its main looper
     * and starts the services it asked for.
     */
    void runSystem(Application app) throws Exception {
        ShadowTokenUsbManager.grantRequested(app);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
