package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import by.calrimex.titan.fiscalservice.managers.SecurityManager;
import by.calrimex.titan.fiscalservice.managers.SkoManager;
import by.calrimex.titan.fiscalservice.services.LockerService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import start.ShadowTokenConnection;
import start.ShadowTokenUsbManager;
import start.TokenStandIn;

/**
 * The app as its manifest joins it, with the SKO stand-in plugged in and USB permission granted
 * as Android grants it; commands go through the provider as the cash-register app sends them.
 * The CRLs of the stand-in test CA lie where the CRL update leaves them, so the TSOK check passes.
 * LockerService's poll, which would start on its own thread a minute in, is held back; a test
 * that wants it runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTokenUsbManager.class, ShadowTokenConnection.class})
public abstract class StandInTest {
    static final String NOTIFICATION = "by.calrimex.titan.FiscalService.notification";

    /** Holds LockerService's one thread, so its poll cannot talk to the token in mid-test. */
    private static final CountDownLatch LOCKER_HELD = new CountDownLatch(1);
    private static boolean lockerHeld;

    Application app;
    TokenStandIn token;

    @Before
    public void plugToken() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (!lockerHeld) {
            lockerHeld = true;
            LockerService.Companion.getExecutorService().execute(() -> {
                try {
                    LOCKER_HELD.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        // SkoManager keeps the token of the last test's app in its statics
        SkoManager.Companion.releaseToken();
        for (String name : new String[] {"tokenManager", "deviceInfo", "fiscalToken", "permissionRequested"}) {
            Field field = SkoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? false : null);
        }
        SkoManager.Companion.onCRLUpdated();
        File crls = SecurityManager.Companion.getSosFilesPath();
        crls.mkdirs();
        for (String crl : new String[] {"6.crl", "8.crl"}) {
            Files.copy(Paths.get("stubs/pki", crl), new File(crls, crl).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        token = TokenStandIn.plug(app);
    }

    /** The first command asks for USB permission; the user allows it. */
    void allowUsb() throws Exception {
        query("{\"cmd\": \"fiscal_service_info\"}");
        ShadowTokenUsbManager.grantRequested(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Permission granted and the PIN given. */
    void authorize() throws Exception {
        allowUsb();
        json(query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"12345678\"}}"));
    }

    void openShift() throws Exception {
        authorize();
        json(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Иванова\"}}"));
    }

    /** The rows of the answer, each as code and description. */
    List<Object[]> rows(String selection) {
        List<Object[]> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://by.calrimex.titan.fiscalservice"),
                null, selection, null, null)) {
            while (cursor.moveToNext()) {
                rows.add(new Object[] {cursor.getInt(0), cursor.getString(1)});
            }
        }
        return rows;
    }

    Object[] query(String selection) {
        List<Object[]> rows = rows(selection);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    static int code(Object[] row) {
        return (Integer) row[0];
    }

    static String text(Object[] row) {
        return (String) row[1];
    }

    static JSONObject json(Object[] row) throws Exception {
        assertEquals(text(row), 0, code(row));
        return new JSONObject(text(row));
    }

    /** The messages of the app's broadcasts with this id, oldest first. */
    List<String> broadcasts(String id) {
        List<String> messages = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (NOTIFICATION.equals(intent.getAction()) && id.equals(intent.getStringExtra("id"))) {
                messages.add(intent.getStringExtra("message"));
            }
        }
        return messages;
    }
}
