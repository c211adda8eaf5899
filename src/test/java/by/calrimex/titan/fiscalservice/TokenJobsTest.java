/*
 * Covers the commands the token answers on its own: auth and set_pin, device and version info, the
 * shift's documents and cash, blocking and events. Each test starts from the base class's
 * allowUsb, authorize or openShift, sends a JSON selection through the provider and checks the
 * code and text of the one answer row. Effects on the shift are read back through shift_info,
 * whose counters and cash_in_sum show what each document changed. money builds the deposit,
 * withdraw and issuing_cash commands, and SALE and SMALL_SALE are also used by the other test
 * classes.
 */
package by.calrimex.titan.fiscalservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import by.calrimex.titan.fiscalservice.extensions.ByteArrayKt;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * One test a job: each command as the cash-register app sends it, answered by the app over the
 * SKO stand-in.
 */
public class TokenJobsTest extends StandInTest {
    /** Two items, 5.55 in cash, 10 handed over: 4.45 of change. */
    static final String SALE = "{\"cmd\": \"sale\", \"params\": {\"items\": ["
            + "{\"section\": 1, \"name\": \"Хлеб\", \"barcode\": \"4810000000011\", \"quantity\": 2, \"total_sum\": 3.10},"
            + "{\"section\": 2, \"name\": \"Молоко\", \"quantity\": 1, \"total_sum\": 2.45, \"discount_sum\": 0.20}],"
            + " \"sum\": 5.75, \"discount_sum\": 0.20, \"total_sum\": 5.55, \"total_cash_sum\": 5.55, \"cash_in_sum\": 10}}";
    /** One item paid without change. */
    static final String SMALL_SALE = "{\"cmd\": \"sale\", \"params\": {\"items\": [{\"section\": 1, \"name\": \"Соль\","
            + " \"quantity\": 1, \"total_sum\": 1.20}], \"sum\": 1.20, \"total_sum\": 1.20, \"total_cash_sum\": 1.20}}";

    /**
     * sum is inserted as it is, so it must be a JSON number literal such as "20".
     */
    static String money(String cmd, String sum) {
        return "{\"cmd\": \"" + cmd + "\", \"params\": {\"sum\": " + sum + "}}";
    }

    /**
     * json asserts code 0, so a refused shift_info fails the test here.
     */
    JSONObject shiftInfo() throws Exception {
        return json(query("{\"cmd\": \"shift_info\"}"));
    }

    @Test
    public void authNeedsTheTokensPin() throws Exception {
        // USB permission first, so the auth answers are not the permission request.
        allowUsb();
        // An empty PIN is refused before the token is asked.
        assertEquals("Не указан ПИН", text(query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"\"}}")));
        Object[] wrong = query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"11112222\"}}");
        assertEquals(2, code(wrong));
        assertEquals("Неверный пин-код", text(wrong));
        // The right PIN is accepted after a wrong attempt.
        assertEquals(0, code(query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"12345678\"}}")));
    }

    @Test
    public void setPinChangesThePinWithThePuk() throws Exception {
        allowUsb();
        // A wrong PUK gets the same wrong-PIN text.
        assertEquals("Неверный пин-код", text(query("{\"cmd\": \"set_pin\", \"params\": {\"puk\": \"12345678\", \"pin\": \"24681357\"}}")));
        // 87654321 is the token's PUK, also passed to fw_update in CrlAndFirmwareJobsTest.
        assertEquals(0, code(query("{\"cmd\": \"set_pin\", \"params\": {\"puk\": \"87654321\", \"pin\": \"24681357\"}}")));
        // Once changed, the old PIN is refused and only the new one opens the token.
        assertEquals("Неверный пин-код", text(query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"12345678\"}}")));
        assertEquals(0, code(query("{\"cmd\": \"auth\", \"params\": {\"pin\": \"24681357\"}}")));
    }

    @Test
    public void deviceInfoTellsTheRegistrationAndTheToken() throws Exception {
        // Permission alone is enough; device_info needs no PIN.
        allowUsb();
        JSONObject info = json(query("{\"cmd\": \"device_info\"}"));
        assertEquals("193345482", info.getString("organisation_unp"));
        assertEquals("100000001", info.getString("cash_register_id"));
        assertEquals("ул. Тестовая 1", info.getString("address"));
        assertEquals("dev", info.getString("zone"));
        assertFalse(info.getBoolean("is_prod_zone"));
        assertEquals("2800000001", info.getString("serial_number"));
        // The token's current firmware; fw_info offers 4.17.00002 for it.
        assertEquals("4.17.00001", info.getString("version"));
        assertEquals(6, info.getInt("pin_min_length"));
        assertEquals(24, info.getInt("pin_max_length"));
        assertEquals(8, info.getInt("puk_min_length"));
    }

    @Test
    public void fiscalServiceInfoTellsTheVersion() throws Exception {
        allowUsb();
        // Matches the first three parts of the version the telemetry report carries.
        assertEquals("2.1.0", json(query("{\"cmd\": \"fiscal_service_info\"}")).getString("version_code"));
    }

    @Test
    public void openShiftOpensTheShiftAndTellsItsInfo() throws Exception {
        openShift();
        JSONObject info = shiftInfo();
        assertTrue(info.getBoolean("shift_is_opened"));
        assertEquals("Иванова", info.getString("cashier"));
        // The first shift of a fresh token is number 1, and opening it sends exactly one
        // shift_info broadcast.
        assertEquals(1, info.getInt("number"));
        List<String> told = broadcasts("shift_info");
        assertEquals(1, told.size());
        assertTrue(new JSONObject(told.get(0)).getBoolean("shift_is_opened"));
    }

    @Test
    public void saleOfSeveralItemsNeedsCashForTheChange() throws Exception {
        openShift();
        // The box starts empty, but the 10 handed over need 4.45 of change, so the sale is
        // refused.
        Object[] refused = query(SALE);
        assertEquals(2, code(refused));
        assertEquals("В кассе недостаточно наличных для выдачи сдачи", text(refused));
        // After a deposit of 5 the box holds more than the 4.45 of change.
        assertEquals(0, code(query(money("deposit", "5"))));
        JSONObject sale = json(query(SALE));
        // The deposit took number 1 and the sale number 2.
        assertEquals(2, sale.getInt("number"));
        assertEquals(32, sale.getString("uid").length());
        JSONObject info = shiftInfo();
        assertEquals(2, info.getInt("last_sale_number"));
        assertEquals(5.55, info.getDouble("sales_cash_sum"), 0);
        // The box holds 5 + 10 − 4.45 = 10.55, which is the deposit plus the 5.55 of the sale.
        assertEquals(10.55, info.getDouble("cash_in_sum"), 0);
    }

    @Test
    public void refundTakesItsCashFromTheBox() throws Exception {
        openShift();
        query(money("deposit", "20"));
        assertEquals(0, code(query("{\"cmd\": \"refund\", \"params\": {\"items\": [{\"section\": 1, \"name\": \"Хлеб\","
                + " \"quantity\": 1, \"total_sum\": 1.55}], \"total_sum\": 1.55, \"total_cash_sum\": 1.55}}")));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("refund_count"));
        // The box holds 20 − 1.55 = 18.45.
        assertEquals(18.45, info.getDouble("cash_in_sum"), 0);
    }

    @Test
    public void rollbackAnnulsOnlyTheShiftsLastSaleAndOnce() throws Exception {
        openShift();
        int first = json(query(SMALL_SALE)).getInt("number");
        int last = json(query(SMALL_SALE)).getInt("number");
        String rollback = "{\"cmd\": \"rollback\", \"params\": {\"check_number\": %d, \"items\": [{\"name\": \"Соль\"}],"
                + " \"total_cash_sum\": 1.20}}";
        // Only the last sale can be rolled back; the first one is refused.
        assertEquals("Допускается аннулирование только последнего чека в текущей смене!",
                text(query(String.format(rollback, first))));
        assertEquals(0, code(query(String.format(rollback, last))));
        // A second rollback of the same sale is refused.
        assertEquals("Данный чек уже аннулирован!", text(query(String.format(rollback, last))));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("rollback_count"));
        assertEquals(last, info.getInt("last_rolled_back_sale"));
        // The box holds 2 × 1.20 − 1.20 = 1.20.
        assertEquals(1.20, info.getDouble("cash_in_sum"), 0);
    }

    @Test
    public void cancellationCountsTheCancelledSum() throws Exception {
        openShift();
        assertEquals(0, code(query("{\"cmd\": \"cancellation\", \"params\": {\"cancellation_sum\": 3.50}}")));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("cancellation_count"));
        // The sum comes back as 3.5 and the count as 1.
        assertEquals(3.5, info.getDouble("cancellation_sum"), 0);
    }

    @Test
    public void correctionCountsTheCorrectedSum() throws Exception {
        openShift();
        assertEquals(0, code(query("{\"cmd\": \"correction\", \"params\": {\"correction_sum\": 1.25}}")));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("correction_count"));
        assertEquals(1.25, info.getDouble("correction_sum"), 0);
    }

    /** A document's money field keeps its sign in the top bit and the amount as it is. */
    @Test
    public void negativeMoneyIsWrittenAsSignAndAmount() {
        // With an empty array passed in, the result is the whole six-byte field. The last two
        // bytes, 0x0C and 0x22, are 12 and 34 in decimal, the two halves of 12.34, and 0x80 in the
        // first byte is the minus sign.
        assertArrayEquals(new byte[] {(byte) 0x80, 0, 0, 0, 0x0C, 0x22}, ByteArrayKt.putMoney(new byte[0], new BigDecimal("-12.34")));
    }

    @Test
    public void depositPutsCashIn() throws Exception {
        openShift();
        // The first document after open_shift is number 1.
        assertEquals(1, json(query(money("deposit", "20"))).getInt("number"));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("deposit_count"));
        assertEquals(20, info.getDouble("cash_in_sum"), 0);
    }

    @Test
    public void withdrawTakesNoMoreThanTheCashIn() throws Exception {
        openShift();
        query(money("deposit", "20"));
        // The box holds 20, so a withdrawal of 30 is refused.
        Object[] refused = query(money("withdraw", "30"));
        assertEquals(2, code(refused));
        assertEquals("В кассе недостаточно наличных для выполнения операции", text(refused));
        assertEquals(0, code(query(money("withdraw", "15"))));
        // The box holds 20 − 15 = 5.
        assertEquals(5, shiftInfo().getDouble("cash_in_sum"), 0);
    }

    @Test
    public void issuingCashTakesCashOut() throws Exception {
        openShift();
        query(money("deposit", "20"));
        assertEquals(0, code(query(money("issuing_cash", "5"))));
        JSONObject info = shiftInfo();
        assertEquals(1, info.getInt("issuing_cash_count"));
        // The box holds 20 − 5 = 15.
        assertEquals(15, info.getDouble("cash_in_sum"), 0);
    }

    @Test
    public void xReportSumsTheShift() throws Exception {
        openShift();
        query(SMALL_SALE);
        JSONObject report = json(query("{\"cmd\": \"x_report\"}"));
        assertEquals(1, report.getInt("sales_count"));
        assertEquals(1.2, report.getDouble("sales_sum"), 0);
        // The shift is still open, so the close date is empty.
        assertEquals("", report.getString("shift_close_date"));
    }

    @Test
    public void closeShiftWantsTheCashOutThenGivesTheZReport() throws Exception {
        openShift();
        query(money("deposit", "10"));
        // The 10 still in the box block the close.
        assertEquals("Перед закрытием смены необходимо выполнить изъятие остатка из кассы",
                text(query("{\"cmd\": \"close_shift\"}")));
        query(money("withdraw", "10"));
        JSONObject report = json(query("{\"cmd\": \"close_shift\"}"));
        assertEquals(1, report.getInt("number"));
        // After a withdrawal of 10 the box is empty, and the Z report carries a close date and a
        // 32-character uid.
        assertNotEquals("", report.getString("shift_close_date"));
        assertEquals(32, report.getString("uid").length());
        assertFalse(shiftInfo().getBoolean("shift_is_opened"));
        assertEquals(0, code(query("{\"cmd\": \"open_shift\", \"params\": {\"cashier\": \"Петров\"}}")));
        // Shift numbers go on from 1 to 2 after a close.
        assertEquals(2, shiftInfo().getInt("number"));
    }

    @Test
    public void shiftInfoTellsTheBlockReasons() throws Exception {
        authorize();
        assertEquals(0, code(query("{\"cmd\": \"update_blocked_status\", \"params\": {\"blocked_operator\": true,"
                + " \"block_reasons\": \"Не оплачено обслуживание\"}}")));
        JSONObject info = shiftInfo();
        // blocked is 2 with the operator block alone;
        // updateBlockedStatusBlocksByTheOperatorOrByTheServer gets 3 once blocked_kko is added as
        // well.
        assertEquals(2, info.getInt("blocked"));
        assertEquals("Не оплачено обслуживание", info.getString("blocked_reasons"));
    }

    @Test
    public void eventIsKeptWhenItsCodeAndParameterAreKnown() throws Exception {
        authorize();
        // An unknown code is refused before its parameter is looked at.
        assertEquals("Неизвестный код события: 7", text(query("{\"cmd\": \"event\", \"params\": {\"code\": 7}}")));
        assertEquals("Неизвестный параметр события: 99",
                text(query("{\"cmd\": \"event\", \"params\": {\"code\": 1010, \"parameter\": \"99\"}}")));
        // The parameter is passed as a string; "0" is a known one for code 1010.
        assertEquals(0, code(query("{\"cmd\": \"event\", \"params\": {\"code\": 1010, \"parameter\": \"0\"}}")));
    }

    @Test
    public void updateBlockedStatusBlocksByTheOperatorOrByTheServer() throws Exception {
        openShift();
        query("{\"cmd\": \"update_blocked_status\", \"params\": {\"blocked_operator\": true, \"block_reasons\": \"Долг\"}}");
        Object[] blocked = query(SMALL_SALE);
        // The operator block refuses the sale with 2000 and gives the reasons as its text.
        assertEquals(2000, code(blocked));
        assertEquals("Долг", text(blocked));
        Object[] server = query("{\"cmd\": \"update_blocked_status\", \"params\": {\"blocked_kko\": true}}");
        // Setting blocked_kko answers 3106 at once, and every later command, such as the deposit
        // below, gets the same code.
        assertEquals(3106, code(server));
        assertEquals("Блокировка кассового оборудования - ПК заблокирована по команде из ЦОД СККО", text(server));
        assertEquals(3106, code(query(money("deposit", "1"))));
        assertEquals(3, shiftInfo().getInt("blocked"));
    }

    @Test
    public void syncAnswersOk() throws Exception {
        authorize();
        // Passes only once the PIN has been given.
        assertEquals(0, code(query("{\"cmd\": \"sync\"}")));
    }
}
