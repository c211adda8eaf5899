/*
 * Tests the checks a fiscal service command goes through before it runs, by sending JSON commands
 * through query and reading the result code, the text, JSON fields or the broadcasts sent. The
 * tests cover the USB permission request, refusal of a token whose TSOK certificate names another
 * UNP, the open or closed shift each command needs, cash for a refund, and the block codes for a
 * long shift, unsent documents and full token memory. Shift infos are written through SkoManager
 * itself, so the dates the checks read come from the app's own path.
 */
package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.calrimex.titan.fiscalservice.data.ShiftInfo;
import by.calrimex.titan.fiscalservice.managers.SkoManager;
import by.calrimex.titan.fiscalservice.services.RevocationService;
import by.peltelin.softwarecashdesk.fiscalserver.client.ca.CertificateVerificationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import start.ShadowTokenUsbManager;
import start.TokenStandIn;
import start.VendorServerStandIn;

/**
 * The checks every command passes before it runs: USB permission, the operator's UNP in the TSOK
 * certificate, and the checks its @CheckCommandOn asks for, with the blocking events they keep.
 */
public class CommandGuardsTest extends StandInTest {
    /**
     * One day in milliseconds, used to move shift dates back in time.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Formats in the default time zone; Locale.US keeps the digits ASCII.
     */
    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** A shift info as the app keeps it, written to the token through the app's own path. */
    static void keepShiftInfo(long date, long openDate) throws Exception {
        // The info marks the shift as open; date and openDate let a test age the info and the
        // shift separately.
        SkoManager.Companion.saveShiftInfo(new ShiftInfo(new JSONObject().put("date", date(date))
                .put("shift_is_opened", true).put("shift_open_date", date(openDate)).put("cashier", "Иванова")));
    }

    @Test
    public void usbPermissionIsAskedOnceAndGrantedBySystemBroadcast() throws Exception {
        // Both commands are refused with the no-permission text, since no answer has come yet.
        for (int i = 0; i < 2; i++) {
            Object[] asked = query("{\"cmd\": \"device_info\"}");
            assertEquals(1, code(asked));
            assertEquals("Нет разрешения на использование СКО", text(asked));
        }
        // A single grant is enough: exactly one "ready" broadcast must follow, even though two
        // commands were refused.
        ShadowTokenUsbManager.grantRequested(app);
        // Runs the queued main-looper work so that the permission broadcast is handled before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts("ready").size());
        assertEquals("2800000001", json(query("{\"cmd\": \"device_info\"}")).getString("serial_number"));
    }

    @Test
    public void aDeniedUsbPermissionIsAskedAgainByTheNextCommandOnly() throws Exception {
        assertEquals(1, code(query("{\"cmd\": \"device_info\"}")));
        // The returned count shows how many pending requests were answered. After a denial it is
        // 0, so the refusal alone does not raise a new request; only the next command does.
        assertEquals(1, ShadowTokenUsbManager.answerRequested(app, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowTokenUsbManager.answerRequested(app, false));
        assertEquals(1, code(query("{\"cmd\": \"device_info\"}")));
        assertEquals(1, ShadowTokenUsbManager.answerRequested(app, false));
    }

    /** With no token open there is nothing to check the TSOK with, and it is not taken as valid. */
    @Test
    public void tsokIsNotValidWithoutATokenToCheckItWith() throws Exception {
        assertThrows(CertificateVerificationException.class, SkoManager.Companion::verifyCertificate);
        // The CRL update it asks for waits for the token; it ends here, not amid a later test's commands.
        VendorServerStandIn.start();
        allowUsb();
        // The empty task is queued behind the update, and get waits up to 60 seconds, throwing
        // TimeoutException if the task has not run by then.
        RevocationService.Companion.getExecutorService().submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void tokenOfAnotherOperatorIsNotServed() throws Exception {
        token.unplug();
        byte[] certificate = Files.readAllBytes(Paths.get("stubs/pki/tsok.cer"));
        // Mapping through ISO-8859-1 turns each byte into one char and back unchanged. Both UNPs
        // have nine digits, which is 18 bytes in UTF-16BE, so the certificate keeps its length.
        String der = new String(certificate, StandardCharsets.ISO_8859_1).replace(
                new String("193345482".getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1),
                new String("190000001".getBytes(StandardCharsets.UTF_16BE), StandardCharsets.ISO_8859_1));
        token = TokenStandIn.plug(app, der.getBytes(StandardCharsets.ISO_8859_1));
        // Granting USB ensures that the refusal comes from the UNP check and not from the
        // permission check.
        allowUsb();
        Object[] refused = query("{\"cmd\": \"device_info\"}");
        assertEquals(2, code(refused));
        assertEquals("Неподдерживаемый тип устройства", text(refused));
    }

    @Test
    public void shiftCommandsWantTheShiftOpenOrClosed() throws Exception {
        authorize();
        String closed = "Смена закрыта (команда возможна только при открытой смене)";
        // Sales and X reports need an open shift.
        assertEquals(closed, text(query(TokenJobsTest.SMALL_SALE)));
        assertEquals(closed, text(query("{\"cmd\": \"x_report\"}")));
        // open_shift itself needs a closed shift, so the second call is refused.
        assertEquals(0, code(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Иванова\"}}")));
        assertEquals("Смена открыта (команда возможна только при закрытой смене)",
                text(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Иванова\"}}")));
    }

    @Test
    public void refundWantsItsCashInTheBox() throws Exception {
        // No cash is deposited after the shift opens, so refunding 1.55 in cash finds too little
        // in the box.
        openShift();
        Object[] refused = query("{\"cmd\": \"refund\", \"params\": {\"items\": [{\"section\": 1, \"name\": \"Хлеб\","
                + " \"quantity\": 1, \"total_sum\": 1.55}], \"total_sum\": 1.55, \"total_cash_sum\": 1.55}}");
        assertEquals(2, code(refused));
        assertEquals("В кассе недостаточно наличных для выполнения операции", text(refused));
    }

    @Test
    public void shiftOpenMoreThanADayBlocksTillItIsClosed() throws Exception {
        authorize();
        long now = System.currentTimeMillis();
        // The shift was opened two days ago, which is 48 hours, past the 24 the check allows.
        keepShiftInfo(now, now - 2 * DAY);
        Object[] blocked = query(TokenJobsTest.money("deposit", "1"));
        assertEquals(3105, code(blocked));
        assertEquals("Блокировка кассового оборудования - Смена открыта более 24 часов", text(blocked));
        // close_shift still runs while blocked, since closing is what lifts this block.
        assertEquals(0, code(query("{\"cmd\": \"close_shift\"}")));
    }

    @Test
    public void documentsUnsentForAWeekBlock() throws Exception {
        authorize();
        long now = System.currentTimeMillis();
        // The first info is dated eight days back, past the seven days allowed; the second, dated
        // now, does not replace it for this check.
        keepShiftInfo(now - 8 * DAY, now);
        keepShiftInfo(now, now);
        Object[] blocked = query(TokenJobsTest.money("deposit", "1"));
        assertEquals(3104, code(blocked));
        assertEquals("Блокировка кассового оборудования - Не передача данных более 7 суток", text(blocked));
    }

    @Test
    public void fullMemoryBlocksOnceThenRefuses() throws Exception {
        openShift();
        // the shift's three events and its info take four blocks; two stay in reserve and the
        // overflow event with the next info need two more
        token.setMaxBlocks(8);
        // The first deposit that overflows is answered with block code 3101.
        Object[] blocked = query(TokenJobsTest.money("deposit", "1"));
        assertEquals(3101, code(blocked));
        assertEquals("Блокировка кассового оборудования - Переполнение памяти СКО", text(blocked));
        // Later commands are refused with code 2 and the plain overflow text instead of the block.
        Object[] refused = query(TokenJobsTest.money("deposit", "1"));
        assertEquals(2, code(refused));
        assertEquals("Переполнение памяти СКО", text(refused));
        // Only one shift info is broadcast, so the refusal sends no new one.
        assertEquals(1, broadcasts("shift_info").size());
    }
}
