/*
 * Drives UserDocumentWriter against a fake driver. writeAttributes opens a Q transaction with a
 * TokenDocumentTemplate built from cheque or report attributes. write appends data and flush
 * releases the transaction, returning the document id in hex. Input the writer does not accept is
 * refused before any driver call, and driver errors come back as the app's exceptions.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.TokenDocumentTemplate;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FakeHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ChequeAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.user.ReportAttributes;
import org.junit.Test;

import java.util.Calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UserDocumentWriterTest {
    private final FakeHidFiscalToken fake = new FakeHidFiscalToken();
    /**
     * JUnit 4 makes a new instance for each test method, so every test starts with an empty calls
     * map and the isEmpty checks below hold.
     */
    private final UserDocumentWriter writer = new UserDocumentWriter(fake.token());

    private static DocumentDate date() {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes the milliseconds, so the date bytes do not depend on the current time.
        calendar.clear();
        calendar.set(2026, Calendar.JANUARY, 2, 3, 4, 5);
        return DocumentDate.from(calendar.getTime());
    }

    private TokenDocumentTemplate template() {
        // This is the template passed in the last beginQTransaction call.
        return (TokenDocumentTemplate) fake.calls.get("beginQTransaction")[0];
    }

    @Test
    public void chequeOpensReceiptWithItsNumberAndMonthFirstDate() throws Exception {
        writer.writeAttributes(new ChequeAttributes(date(), 42));
        // A cheque gives type 1 with its number in the cheque slot and 0 in the report slot; a
        // report, below, gives type 2 with the slots reversed.
        assertEquals(1, template().getType());
        assertEquals(42, template().getChequeNumber());
        assertEquals(0, template().getReportNumber());
        // The date is month first: month 1, day 2, two-digit year 26, then hour 3, minute 4,
        // second 5.
        assertArrayEquals(new byte[] {1, 2, 26, 3, 4, 5}, template().getDate());
    }

    @Test
    public void reportPutsItsNumberInTheReportSlot() throws Exception {
        writer.writeAttributes(new ReportAttributes(date(), 7));
        assertEquals(2, template().getType());
        assertEquals(0, template().getChequeNumber());
        assertEquals(7, template().getReportNumber());
    }

    @Test
    public void unknownAttributesNeverReachTheToken() throws Exception {
        try {
            // Attributes that are neither a cheque nor a report throw IllegalStateException before
            // any driver call.
            writer.writeAttributes(new DocumentAttributes() { });
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(fake.calls.isEmpty());
        }
    }

    @Test
    public void emptyDataIsNotAppended() throws Exception {
        try {
            // An empty array is refused before appendQTransaction is called.
            writer.write(new byte[0]);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(fake.calls.isEmpty());
        }
    }

    @Test
    public void flushGivesTheDocumentIdInHex() throws Exception {
        fake.answer("releaseQTransaction", new byte[] {0x0A, (byte) 0xBC});
        // {0x0A, 0xBC} becomes "0ABC": the leading zero of each byte is kept.
        assertEquals("0ABC", writer.flush());
    }

    @Test
    public void tokenErrorOnFlushKeepsItsCode() throws Exception {
        fake.answer("releaseQTransaction", new FiscalTokenException(0x25));
        try {
            writer.flush();
            fail();
        } catch (TokenException e) {
            // The driver's code 0x25 must come through unchanged.
            assertEquals(0x25, e.getErrorCode());
        }
    }

    @Test(expected = UnpluggedTokenException.class)
    public void lostDeviceWhileWritingIsUnplugged() throws Exception {
        fake.answer("appendQTransaction", new DeviceNotConnectedException("gone"));
        writer.write(new byte[] {1});
    }
}
