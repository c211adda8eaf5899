/*
 * Exercises the jobs that reach the server FiscalServerStandIn.start() opens before each test and
 * stops after it. These are sending the document queue, test_connection, query, telemetry, the
 * locker poll, and the CRL request that a revoked TSOK triggers. Work that runs in Android
 * services is driven by hand: runServices creates each started service once and feeds it its
 * intents, and LockerService's runnable is taken out by reflection and run on the test thread.
 * Results that come later, such as log lines, telemetry held by the server or the token's document
 * count, are polled with await.
 */
package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import by.calrimex.titan.fiscalservice.managers.SkoManager;
import by.calrimex.titan.fiscalservice.services.LockerService;
import by.calrimex.titan.fiscalservice.services.SenderService;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import start.FiscalServerStandIn;
import start.TokenStandIn;
import start.VendorServerStandIn;

/**
 * One test a job that reaches the fiscal server, the app talking over TLS to the fiscal server
 * stand-in as its zone (dev, for the stand-in token) tells it.
 */
public class FiscalServerJobsTest extends StandInTest {
    /**
     * A new server for each test, stopped in stopServer.
     */
    FiscalServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = FiscalServerStandIn.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the services the app started, as Android does, one instance each. */
    void runServices() throws Exception {
        // Keyed by class, so a second intent for the same service reuses the instance created for
        // the first one.
        Map<Class<?>, Service> services = new HashMap<>();
        // Takes intents from the shadow's queue until it is empty, including services started
        // while an earlier one handles its intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // asSubclass throws ClassCastException if the started component is not a Service.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(type)) {
                // Created with the first intent seen for that class only.
                services.put(type, Robolectric.buildService(type, intent).create().get());
            }
            // Each intent is delivered with flags 0 and start id 1, in the order the app started
            // them.
            services.get(type).onStartCommand(intent, 0, 1);
        }
    }

    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first sleep, then every 200 ms for up to 40 seconds;
        // any exception from it ends the wait at once.
        for (long end = System.currentTimeMillis() + 40_000; !condition.call(); Thread.sleep(200)) {
            // Once time runs out, the assertion fails with the text given as what.
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void sendDocumentsEmptiesTheQueueAndARejectedDocumentIsSentAgain() throws Exception {
        openShift();
        assertEquals(0, code(query(TokenJobsTest.SMALL_SALE)));
        // After open_shift and the sale, more than two documents wait on the token.
        int held = SkoManager.Companion.getToken(true).getDocumentsCount();
        assertTrue(held > 2);
        // With the serial deregistered, the server refuses the documents, which the sender logs
        // with [36867].
        server.deregister(TokenStandIn.SERIAL);

        assertEquals(0, code(query("{\"cmd\": \"send_documents\"}")));
        // send_documents only starts the sender service, so it has to be run here.
        runServices();
        await("the server's refusal", () -> ShadowLog.getLogsForTag("SenderService").stream()
                .anyMatch(log -> log.msg.contains("[36867]")));
        // A refused send removes nothing from the token's queue.
        assertEquals(held, SkoManager.Companion.getToken(true).getDocumentsCount());

        // Registering the TSOK again lets the sender, still running, send the queue.
        server.register(Files.readAllBytes(Paths.get("stubs/pki/tsok.cer")));
        // the last document, the shift's info, stays with the token
        await("the queue emptied", () -> SkoManager.Companion.getToken(true).getDocumentsCount() == 1);
    }

    /** Android restarts the sticky sender after the process died with no intent. */
    @Test
    public void senderServiceRestartedWithoutAnIntentRunsOn() {
        Service sender = Robolectric.buildService(SenderService.class).create().get();
        // A null intent with START_FLAG_RETRY is what a restart after process death delivers; the
        // service must answer START_STICKY and not throw.
        assertEquals(Service.START_STICKY, sender.onStartCommand(null, Service.START_FLAG_RETRY, 1));
    }

    @Test
    public void testConnectionAsksTheServerWhoTheCashRegisterIs() throws Exception {
        authorize();
        JSONObject answer = json(query("{\"cmd\": \"test_connection\"}"));
        // The same serial and cash register numbers that device_info reads from the token.
        assertEquals("2800000001", answer.getString("serial_number"));
        assertEquals("100000001", answer.getString("cashbox_number"));
    }

    @Test
    public void queryOfAnUnknownPathGetsNoData() throws Exception {
        authorize();
        // The path and body go to the server as they are; a path it does not know answers code 2.
        Object[] row = query("{\"cmd\": \"query\", \"params\": {\"uri\": \"/api/v2/nothing\", \"body\": {\"a\": 1}}}");
        assertEquals(2, code(row));
        assertEquals("Не удалось получить данные", text(row));
    }

    @Test
    public void sendTelemetryReportsTheAppToTheServer() throws Exception {
        authorize();
        // The command answers 0 before the report is sent, so the server's list is polled.
        assertEquals(0, code(query("{\"cmd\": \"send_telemetry\", \"params\": {\"model\": \"Т-1\", \"version\": \"3\"}}")));
        await("the report", () -> !server.telemetry().isEmpty());
        JsonNode report = server.telemetry().get(0);
        // The report's version is the app's own, not the version given in params.
        assertEquals("2.1.0.2503311310", report.path("version").asText());
        // cash_register_id comes from the registration, not from the command's params; only the
        // model turns up, as name.
        assertEquals("100000001", report.path("params").path("cash_register_id").asText());
        assertEquals("Т-1", report.path("params").path("name").asText());
    }

    @Test
    public void lockerServiceBlocksTheCashRegisterAsTheServerSays() throws Exception {
        openShift();
        // Of the strings passed, only the two non-empty ones reach the answer, joined by a
        // newline.
        server.setState(false, true, "Долг по оплате", "", "Нет договора");
        Field runnable = LockerService.class.getDeclaredField("runnable");
        runnable.setAccessible(true);
        ((Runnable) runnable.get(null)).run();
        Object[] row = query(TokenJobsTest.SMALL_SALE);
        // The sale is refused with 2000 and the server's reasons.
        assertEquals(2000, code(row));
        assertEquals("Долг по оплате\nНет договора", text(row));
    }

    @Test
    public void aRevokedTsokBlocksTheCommandWithAnEventAndAsksForNewCrls() throws Exception {
        // Started so that the CRL update that follows has a server to download from.
        VendorServerStandIn.start();
        token.unplug();
        // The token is replugged with the revoked certificate as its TSOK.
        token = TokenStandIn.plug(app, Files.readAllBytes(Paths.get("stubs/pki/tsok-revoked.cer")));
        authorize();
        int held = SkoManager.Companion.getToken(true).getDocumentsCount();
        assertEquals(3103, code(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Иванова\"}}")));
        // The refused command still leaves a new document on the token.
        assertTrue(SkoManager.Companion.getToken(true).getDocumentsCount() > held);
        // Ends when RevocationService logs the same final line that update_crl broadcasts in
        // CrlAndFirmwareJobsTest.
        await("the CRL update", () -> ShadowLog.getLogsForTag("RevocationService").stream()
                .anyMatch(log -> log.msg.equals("Обновления СОС завершено")));
    }
}
