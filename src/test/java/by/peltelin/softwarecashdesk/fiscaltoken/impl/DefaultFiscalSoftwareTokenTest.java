/*
 * Runs DefaultFiscalSoftwareToken against FakeHidFiscalToken proxies that stand in for the driver,
 * its token info and the device info. Driver exceptions must come out as the app's own exceptions:
 * FiscalTokenException as TokenException with the same code, DeviceNotConnectedException as
 * UnpluggedTokenException and IncorrectPinException as TokenAuthorizationException. A PIN of the
 * wrong length is refused before the driver sees it. Other tests check how tickets reach the
 * driver's remove, how fetched documents become facades and how a registered cheque gets its id.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.Signature;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalTokenInfo;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.fiscal.hidapi.token.ITokenDocumentTicket;
import by.peltelin.fiscal.hidapi.token.ITokenQDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FakeHidFiscalToken;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedChequeFacade;
import by.peltelin.softwarecashdesk.util.Base64;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DefaultFiscalSoftwareTokenTest {
    /**
     * These bytes are only compared after Base64 encoding, in the user-formed cheque test.
     */
    private static final byte[] CERTIFICATE = {0x30, 0x01};
    /**
     * The driver fake: tests set its answers and read the arguments of its last calls.
     */
    private final FakeHidFiscalToken fake = new FakeHidFiscalToken();
    private DefaultFiscalSoftwareToken token;

    @Before
    public void open() throws Exception {
        FakeHidFiscalToken info = new FakeHidFiscalToken()
                .answer("getDeviceId", "123").answer("getUnp", "193345482").answer("getCertificate", CERTIFICATE);
        fake.answer("getTokenInfo", FakeHidFiscalToken.of(IHidFiscalTokenInfo.class, info));
        // A minimum PIN length of 4 lets "1234" through and makes "123" too short.
        FakeHidFiscalToken device = new FakeHidFiscalToken().answer("getPinCodeLength", 4).answer("getPinCodeMaxLength", 8);
        token = new DefaultFiscalSoftwareToken(null, fake.token(), FakeHidFiscalToken.of(TokenDeviceInfo.class, device));
    }

    /**
     * A negative qType gives a plain ITokenDocument proxy, anything else an ITokenQDocument; both
     * answer the same id {0x1F}, sign, counter 5 and type.
     */
    private static ITokenDocument document(int qType, byte[] content) {
        FakeHidFiscalToken document = new FakeHidFiscalToken().answer("getId", new byte[] {0x1F})
                .answer("getDocument", content).answer("getSign", new byte[] {9}).answer("getCounter", 5L)
                .answer("getType", qType);
        return qType < 0 ? FakeHidFiscalToken.of(ITokenDocument.class, document)
                : FakeHidFiscalToken.of(ITokenQDocument.class, document);
    }

    @Test
    public void tokenErrorBecomesTokenExceptionWithItsCode() throws Exception {
        fake.answer("getDocumentsCount", new FiscalTokenException(0x31));
        try {
            token.getDocumentsCount();
            fail();
        } catch (TokenException e) {
            // The driver's code 0x31 must come through unchanged.
            assertEquals(0x31, e.getErrorCode());
        }
    }

    @Test(expected = UnpluggedTokenException.class)
    public void lostDeviceBecomesUnplugged() throws Exception {
        fake.answer("getQueueSize", new DeviceNotConnectedException("gone"));
        // The exception set on getQueueSize only surfaces if getBlocksMemoryUsage goes through
        // that driver call.
        token.getBlocksMemoryUsage();
    }

    @Test(expected = TokenAuthorizationException.class)
    public void pinTheTokenRefusesIsAnAuthorizationError() throws Exception {
        fake.answer("authorize", new IncorrectPinException("mac"));
        token.pinCodeAuth("1234");
    }

    @Test
    public void pinOfWrongLengthNeverReachesTheToken() throws Exception {
        try {
            token.pinCodeAuth("123");
            fail();
        } catch (TokenAuthorizationException expected) {
            // No entry in calls means authorize was never invoked, so the length check runs before
            // the driver.
            assertNull(fake.calls.get("authorize"));
        }
    }

    @Test
    public void ticketTheServerRefusedPurgesNothing() throws Exception {
        assertFalse(token.acceptTicket(new TokenDocumentTicketFacade(false, new Ticket())));
        // A refused ticket returns false and never reaches remove.
        assertNull(fake.calls.get("remove"));
    }

    @Test
    public void acceptedTicketHandsRequestAndServerSignToTheToken() throws Exception {
        Ticket ticket = new Ticket();
        ticket.setBody(Base64.encodeBase64String(new byte[] {1, 2}));
        Signature signature = new Signature();
        signature.setValue(Base64.encodeBase64String(new byte[] {3}));
        ticket.setSignature(signature);
        assertTrue(token.acceptTicket(new TokenDocumentTicketFacade(true, ticket)));
        // The first argument of the last remove call is the ticket object the token built from the
        // server's answer.
        ITokenDocumentTicket removed = (ITokenDocumentTicket) fake.calls.get("remove")[0];
        assertArrayEquals(new byte[] {1, 2}, removed.getRequest());
        // The Base64 body and signature value were decoded back to {1, 2} and {3}.
        assertArrayEquals(new byte[] {3}, removed.getSign());
    }

    @Test
    public void userFormedChequeIsSentAsFiscalUserDocument() throws Exception {
        // A Q document of receipt type must come back as a user-formed cheque.
        fake.answer("getLastDocument", document(ITokenQDocument.TYPE_RECEIPT, new byte[] {4, 5}));
        TokenDocument document = token.getLastDocument();
        UserFormedChequeFacade cheque = (UserFormedChequeFacade) document;
        assertTrue(cheque.getDoc() instanceof FiscalUserDoc);
        // The id bytes {0x1F} become the upper-case hex string "1F", and counter 5L becomes 5.
        assertEquals("1F", cheque.getId());
        assertEquals(5, cheque.getCryptoCounter());
        assertArrayEquals(new byte[] {4, 5}, cheque.getContent());
        // The certificate comes from the token info proxy and is placed, Base64-encoded, in the
        // document's signature.
        assertEquals(Base64.encodeBase64String(CERTIFICATE), cheque.getDoc().getDocument().getSignature().getCertificate());
    }

    @Test
    public void tokenFormedDocumentIsTypedByItsFirstByte() throws Exception {
        // A plain document whose content starts with 6 is read as a Z report.
        fake.answer("getDocument", document(-1, new byte[] {6, 0}));
        TokenDocumentFacade report = (TokenDocumentFacade) token.getDocument(0);
        assertEquals(FiscalDocumentType.Z_REPORT, report.getType());
    }

    @Test
    public void registeredChequeIsKnownByTheIdTheTokenGives() throws Exception {
        fake.answer("addChequeTotals", new byte[] {(byte) 0xAB, 0x01});
        String id = token.registerCheque(token.createSale(
                new by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque.Header(9, new java.util.Date())));
        // The bytes {0xAB, 0x01} returned by addChequeTotals become the id "AB01", two hex digits
        // per byte.
        assertEquals("AB01", id);
        // The first byte of a sale's header is 1; in BinaryCodecTest a withdraw header starts with
        // 3.
        assertEquals(1, ((byte[]) fake.calls.get("addChequeHeader")[0])[0]);
    }
}
