/*
 * Adapts the HID token's commands to the cash desk's FiscalSoftwareToken interfaces. Most methods
 * encode arguments with BinaryCodec or TokenUtil, run one token command through call, and decode
 * the answer. call is the one place that maps FiscalTokenException and
 * DeviceNotConnectedException; authorize also maps two crypto-library authorization failures.
 * Queue reads go through toTokenDocument, which builds a request object with a docId and a Base64
 * body signed under the token's certificate. The registration is read in the constructor, so a
 * token that cannot report it fails to open.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.cheque.rest.request.CashDoc;
import by.peltelin.fiscal.cheque.rest.request.CashDocDeposit;
import by.peltelin.fiscal.cheque.rest.request.CashDocMoneyBack;
import by.peltelin.fiscal.cheque.rest.request.CashDocRollback;
import by.peltelin.fiscal.cheque.rest.request.CashDocSale;
import by.peltelin.fiscal.cheque.rest.request.CashDocWithdraw;
import by.peltelin.fiscal.cheque.rest.request.CashDocZReport;
import by.peltelin.fiscal.cheque.rest.request.DocId;
import by.peltelin.fiscal.cheque.rest.request.FiscalUserDoc;
import by.peltelin.fiscal.cheque.rest.request.SignatureType;
import by.peltelin.fiscal.cheque.rest.request.UserDoc;
import by.peltelin.fiscal.cheque.rest.response.Ticket;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.FiscalTokenException;
import by.peltelin.fiscal.hidapi.token.IHidFiscalToken;
import by.peltelin.fiscal.hidapi.token.IHidFiscalTokenInfo;
import by.peltelin.fiscal.hidapi.token.ITokenDocument;
import by.peltelin.fiscal.hidapi.token.ITokenDocumentTicket;
import by.peltelin.fiscal.hidapi.token.ITokenQDocument;
import by.peltelin.fiscal.hidapi.token.QueueSizeInfo;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;
import by.peltelin.softwarecashdesk.event.DeviceEvent;
import by.peltelin.softwarecashdesk.event.SignedEvent;
import by.peltelin.softwarecashdesk.fiscaltoken.Amount;
import by.peltelin.softwarecashdesk.fiscaltoken.BlocksMemoryUsage;
import by.peltelin.softwarecashdesk.fiscaltoken.DocumentDate;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalDocumentType;
import by.peltelin.softwarecashdesk.fiscaltoken.FiscalSoftwareToken;
import by.peltelin.softwarecashdesk.fiscaltoken.KeySetRecord;
import by.peltelin.softwarecashdesk.fiscaltoken.Signature;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenAuthorizationException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenCurrencyRate;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDeviceInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocument;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenDocumentTicket;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.TokenRegistrationInfo;
import by.peltelin.softwarecashdesk.fiscaltoken.UnpluggedTokenException;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Cheque;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Deposit;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.MoneyBack;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Rollback;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Sale;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Withdraw;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.XReport;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.ZReport;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.UserDocumentWriter;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.cheque.binary.BinaryCodec;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.ClientTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.TokenDocumentTicketFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedChequeFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserFormedZReportFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.impl.facade.UserTokenDocumentFacade;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSync;
import by.peltelin.softwarecashdesk.fiscaltoken.time.TimeSyncTicket;
import by.peltelin.softwarecashdesk.util.Base64;
import by.peltelin.softwarecashdesk.util.TokenUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * FiscalSoftwareToken over an opened HID token. Token errors become TokenException with the
 * token's code and a lost device becomes UnpluggedTokenException, as DefaultTokenManager maps
 * them. Documents read from the queue are handed out as the facades the fiscal client sends.
 */
final class DefaultFiscalSoftwareToken implements FiscalSoftwareToken {

	/**
	 * Role numbers for token.authorize; PUK_ROLE is package-visible, unlike PIN_ROLE, so other
	 * classes in the package can authorize the puk role through the static authorize.
	 */
	private static final int PIN_ROLE = 0;
	static final int PUK_ROLE = 1;

	private final HidDevice device;
	private final IHidFiscalToken token;
	private final TokenDeviceInfo deviceInfo;
	/**
	 * One factory per instance, used by toTokenDocument to give each CashDoc its
	 * FiscalDocumentType.
	 */
	private final FiscalDocumentTypeFactory documentTypeFactory = new FiscalDocumentTypeFactory();
	/**
	 * Its certificate also goes into every event and document signature built here.
	 */
	private final TokenRegistrationInfo registrationInfo;

	/**
	 * Reads the registration from the token's certificate once; it does not change while the token
	 * is open.
	 */
	public DefaultFiscalSoftwareToken(HidDevice device, IHidFiscalToken token, TokenDeviceInfo deviceInfo)
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		this.device = device;
		this.token = token;
		this.deviceInfo = deviceInfo;
		// Failures here are thrown raw as FiscalTokenException or DeviceNotConnectedException, not
		// mapped through call.
		IHidFiscalTokenInfo info = token.getTokenInfo();
		this.registrationInfo = new TokenRegistrationInfo(info.getDeviceId(), info.getOrganizationName(), info.getUnp(), info.getCertificate());
	}

	@Override
	public void pinCodeAuth(String pinCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
		// The length is checked against the device's limits first, so a wrong-length pin is
		// refused without being sent; e.g. with limits 4 to 8, "123" fails here.
		if (pinCode == null || pinCode.length() < deviceInfo.getPinCodeLength() || pinCode.length() > deviceInfo.getPinCodeMaxLength())
			throw new TokenAuthorizationException("Неверное значение pin-кода");
		authorize(token, PIN_ROLE, pinCode);
	}

	@Override
	public void pukCodeAuth(String pukCode) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
		// The same check as for the pin, against the puk limits.
		if (pukCode == null || pukCode.length() < deviceInfo.getPukCodeLength() || pukCode.length() > deviceInfo.getPukCodeMaxLength())
			throw new TokenAuthorizationException("Неверное значение puk-кода");
		authorize(token, PUK_ROLE, pukCode);
	}

	/**
	 * Unlike call, this also turns IllegalMesssageException and IncorrectPinException into
	 * TokenAuthorizationException, prefixing the message and keeping the cause.
	 */
	static void authorize(IHidFiscalToken token, int role, String code) throws IOException, TokenException, UnpluggedTokenException, TokenAuthorizationException {
		try {
			token.authorize(role, code);
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		} catch (IllegalMesssageException e) {
			throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
		} catch (IncorrectPinException e) {
			throw new TokenAuthorizationException("Ошибка авторизации: " + e.getMessage(), e);
		}
	}

	/**
	 * Closing the session drops its authorization; the next authorizing call opens a new one.
	 */
	@Override
	public void logOut() throws IOException, TokenException, UnpluggedTokenException {
		// The same token command that close sends, but the HidDevice stays open.
		call(() -> { token.close(); return null; });
	}

	@Override
	public TokenDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public TokenRegistrationInfo getTokenRegistrationInfo() {
		return registrationInfo;
	}

	@Override
	public void enableLowPowerMode() throws IOException, TokenException, UnpluggedTokenException {
		call(() -> { token.enableLowPowerMode(); return null; });
	}

	/**
	 * Encoded with the platform charset, as HidFiscalToken.getLabel decodes it.
	 */
	@Override
	public void setLabel(String label) throws IOException, UnpluggedTokenException, TokenException {
		// A null label throws NullPointerException inside the lambda, which call does not map.
		call(() -> { token.setLabel(label.getBytes()); return null; });
	}

	/**
	 * The device is closed even when the token session could not be.
	 */
	@Override
	public void close() throws IOException, TokenException, UnpluggedTokenException {
		try {
			// A token exception is rethrown after device.close; if device.close throws as well,
			// its exception replaces the token's.
			call(() -> { token.close(); return null; });
		} finally {
			device.close();
		}
	}

	@Override
	public void changePinCode(String pinCode) throws IOException, TokenException, UnpluggedTokenException {
		call(() -> { token.changePin(pinCode); return null; });
	}

	// TokenManagedFiscalMemory

	@Override
	public boolean isShiftOpened() throws IOException, TokenException, UnpluggedTokenException {
		return call(token::isShiftOpened);
	}

	/**
	 * The token's open-shift command takes the UNP and the cash register id of its own
	 * registration; the cashier and shift numbers must fit its unsigned 32-bit counters.
	 */
	@Override
	public void openShift(long cashierNumber, long shiftNumber, Date shiftOpeningTime, List<TokenCurrencyRate> registeredCurrencies) throws IOException, UnpluggedTokenException, TokenException {
		TokenUtil.checkUnsignedInt(cashierNumber, "cashierNumber");
		TokenUtil.checkUnsignedInt(shiftNumber, "shiftNumber");
		List<BinaryCurrencyRate> rates = new ArrayList<>();
		// A null list opens the shift with no currency rates, the same as an empty one.
		if (registeredCurrencies != null) {
			for (TokenCurrencyRate rate : registeredCurrencies) {
				// Rates are encoded in the list's order.
				rates.add(BinaryCodec.rate(rate));
			}
		}
		// The date, UNP, device id and rates are all encoded before call, so an encoding failure
		// happens before any token command is sent.
		OpenShiftParam param = new OpenShiftParam(BinaryCodec.date(shiftOpeningTime),
				BinaryCodec.unsignedInt(TokenUtil.stringToUnsignedInt(registrationInfo.getUnp(), "unp")),
				BinaryCodec.unsignedInt(TokenUtil.stringToUnsignedInt(registrationInfo.getDeviceId(), "deviceId")), rates);
		call(() -> { token.openShift(param); return null; });
	}

	@Override
	public ZReport closeShift(Date shiftClosingTime) throws IOException, UnpluggedTokenException, TokenException {
		ITokenDocument document = call(() -> token.closeShift(BinaryCodec.date(shiftClosingTime)));
		// The id bytes become a hex string; a document without a sign gets a null Signature, and
		// one with fewer than six date bytes gets a null date.
		return new ZReport(TokenUtil.bytesToHex(document.getId()), document.getDocument(),
				document.getSign() != null ? new Signature(document.getSign()) : null, toDate(document.getDate()));
	}

	@Override
	public XReport getXReport() throws IOException, UnpluggedTokenException, TokenException {
		return new XReport(call(token::xReport));
	}

	@Override
	public long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::getNextChequeNumber);
	}

	/**
	 * The create methods only wrap the header in the matching Cheque subclass; nothing reaches the
	 * token until registerCheque.
	 */
	@Override
	public Sale createSale(Cheque.Header chequeHeader) {
		return new Sale(chequeHeader);
	}

	@Override
	public Deposit createDeposit(Cheque.Header chequeHeader) {
		return new Deposit(chequeHeader);
	}

	@Override
	public Withdraw createWithdraw(Cheque.Header chequeHeader) {
		return new Withdraw(chequeHeader);
	}

	@Override
	public MoneyBack createMoneyBack(Cheque.Header chequeHeader) {
		return new MoneyBack(chequeHeader);
	}

	@Override
	public Rollback createRollback(Cheque.Header chequeHeader) {
		return new Rollback(chequeHeader);
	}

	@Override
	public List<Amount> getIncomeBalance() throws IOException, UnpluggedTokenException, TokenException {
		List<Amount> amounts = new ArrayList<>();
		// One Amount per balance entry, in the token's order; an empty balance gives an empty
		// list.
		for (BinaryAmount amount : call(token::getBalance)) {
			amounts.add(BinaryCodec.amount(amount));
		}
		return amounts;
	}

	@Override
	public Amount getCashIn(String currencyKey) throws IOException, UnpluggedTokenException, TokenException {
		// The key is encoded once and used both for the query and to label the result, so the
		// Amount carries the currency that was asked for.
		byte[] currency = BinaryCodec.currency(currencyKey);
		return BinaryCodec.amount(new BinaryAmount(currency, call(() -> token.getCashIn(currency))));
	}

	/**
	 * The header is sent, then the totals, whose answer is the id of the cheque the token
	 * formed.
	 */
	@Override
	public String registerCheque(Cheque fiscalDocument) throws IOException, UnpluggedTokenException, TokenException {
		// The header is encoded before anything is sent, so a cheque that cannot be encoded leaves
		// the token untouched.
		byte[] header = BinaryCodec.chequeHeader(fiscalDocument);
		call(() -> { token.addChequeHeader(header); return null; });
		// The totals command goes with an empty payload, and its answer bytes become the hex id.
		// If this call fails, the header command has already been sent.
		return TokenUtil.bytesToHex(call(() -> token.addChequeTotals(new byte[0])));
	}

	@Override
	public TokenCurrencyRate getCurrencyRate(String currencyKey) throws IOException, UnpluggedTokenException, TokenException {
		byte[] currency = BinaryCodec.currency(currencyKey);
		return BinaryCodec.rate(call(() -> token.getRate(currency)));
	}

	@Override
	public void registerSalesCorrection(BigDecimal sum) throws IOException, TokenException, UnpluggedTokenException {
		call(() -> { token.registerSaleCorrection(BinaryCodec.sum(sum)); return null; });
	}

	@Override
	public void registerSalesCancellation(Amount amount, int position, BigDecimal sum) throws IOException, TokenException, UnpluggedTokenException {
		CancellationParam param = new CancellationParam(BinaryCodec.amount(amount), BinaryCodec.unsignedInt(position), BinaryCodec.sum(sum));
		call(() -> { token.registerSaleCancellation(param); return null; });
	}

	// UserManagedFiscalMemory

	@Override
	public int getNextReportNumber() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::getNextReportNumber);
	}

	@Override
	public Document createDocument(DocumentAttributes params) throws IOException, UnpluggedTokenException, TokenException {
		// The writer is made and fills in the attributes inside call, so token errors while
		// writing map as they do for any command. registerDocument accepts only UserDocumentWriter
		// instances.
		return call(() -> new UserDocumentWriter(token).writeAttributes(params));
	}

	@Override
	public String registerDocument(Document fiscalizingDocument) throws IOException, UnpluggedTokenException, TokenException {
		// A Document of any other class is refused with IllegalArgumentException before anything
		// is sent.
		if (!(fiscalizingDocument instanceof UserDocumentWriter)) {
			throw new IllegalArgumentException("Документ создан не этим токеном");
		}
		// flush runs outside call, and its String result is returned as the document's id.
		return ((UserDocumentWriter) fiscalizingDocument).flush();
	}

	/**
	 * The token itself gives every document its id and has no command to set another.
	 */
	@Override
	public String registerDocument(Document fiscalizingDocument, byte[] overridingId) {
		throw new UnsupportedOperationException("Токен не позволяет задать идентификатор документа");
	}

	/**
	 * The state is stored after the six bytes of the shift opening date.
	 */
	@Override
	public void writeCashDeskState(DocumentDate shiftOpeningDate, byte[] cashierState) throws IOException, UnpluggedTokenException, TokenException {
		// Layout: month, day, two-digit year, hour, minute and second, then the cashier state, in
		// the order toDate reads; e.g. 5 March 2024 14:07:09 is written as 3, 5, 24, 14, 7, 9.
		ByteArrayOutputStream state = new ByteArrayOutputStream();
		state.write(new byte[] {
				(byte) shiftOpeningDate.getMonth(),
				(byte) shiftOpeningDate.getDay(),
				(byte) shiftOpeningDate.getYear(),
				(byte) shiftOpeningDate.getHour(),
				(byte) shiftOpeningDate.getMinute(),
				(byte) shiftOpeningDate.getSecond()
		});
		// The cashier state is appended whole after the six date bytes.
		state.write(cashierState);
		// Unlike most commands here, this write does not run through call.
		new UserDocumentWriter(token).writeCashDeskState(state.toByteArray());
	}

	@Override
	public byte[] getCashDeskState() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::getCashDeskState);
	}

	// PurgeableDocumentQueue and DocumentQueueElementAccess

	@Override
	public Enumeration<TokenDocument> getDocuments() throws IOException, UnpluggedTokenException, TokenException {
		List<TokenDocument> documents = new ArrayList<>();
		// The token's enumeration is read to the end at once, so the returned enumeration holds no
		// link to the token and later queue changes do not show in it.
		Enumeration<ITokenDocument> source = call(token::getDocuments);
		while (source.hasMoreElements()) {
			documents.add(toTokenDocument(source.nextElement()));
		}
		return Collections.enumeration(documents);
	}

	@Override
	public List<TokenDocument> getDocuments(int startNumber) throws IOException, UnpluggedTokenException, TokenException {
		List<TokenDocument> documents = new ArrayList<>();
		// startNumber goes to the token unchanged; the list keeps the token's order.
		for (ITokenDocument document : call(() -> token.getDocuments(startNumber))) {
			documents.add(toTokenDocument(document));
		}
		return documents;
	}

	/**
	 * Only the documents the token formed itself are FiscalDocuments; the user-formed ones are
	 * left out.
	 */
	@Override
	@Deprecated
	public Enumeration<FiscalDocument> getFiscalDocuments() throws IOException, UnpluggedTokenException, TokenException {
		// Goes through getDocuments, so the whole queue is read and converted before filtering.
		return Collections.enumeration(fiscalDocuments(Collections.list(getDocuments())));
	}

	@Override
	@Deprecated
	public List<FiscalDocument> getFiscalDocuments(int startNumber) throws IOException, UnpluggedTokenException, TokenException {
		return fiscalDocuments(getDocuments(startNumber));
	}

	private static List<FiscalDocument> fiscalDocuments(List<TokenDocument> documents) {
		List<FiscalDocument> fiscalDocuments = new ArrayList<>();
		for (TokenDocument document : documents) {
			// Keeps only the facades that implement FiscalDocument.
			if (document instanceof FiscalDocument) {
				fiscalDocuments.add((FiscalDocument) document);
			}
		}
		return fiscalDocuments;
	}

	@Override
	public int getDocumentsCount() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::getDocumentsCount);
	}

	/**
	 * A ticket the server refused purges nothing. An accepted one carries the request and the
	 * server's sign that the token checks before it removes the document.
	 */
	@Override
	public boolean acceptTicket(TokenDocumentTicket ticket) throws IOException, UnpluggedTokenException, TokenException {
		Ticket serverTicket;
		// Only these two facade kinds carry the server's Ticket; any other TokenDocumentTicket is
		// refused before its accepted flag is read.
		if (ticket instanceof TokenDocumentTicketFacade) {
			serverTicket = ((TokenDocumentTicketFacade) ticket).getTicket();
		} else if (ticket instanceof ClientTicketFacade) {
			serverTicket = ((ClientTicketFacade) ticket).getTicket();
		} else {
			throw new IllegalArgumentException("Неподдерживаемый тип квитанции");
		}
		// A refused ticket returns false without any token command, but only after its type has
		// passed.
		if (!ticket.isAccepted()) {
			return false;
		}
		// Both values are Base64 strings in the server's Ticket; the token is given the decoded
		// bytes.
		byte[] request = Base64.decodeBase64(serverTicket.getBody());
		byte[] sign = Base64.decodeBase64(serverTicket.getSignature().getValue());
		// The anonymous ITokenDocumentTicket captures the decoded arrays; true is returned only
		// after remove completes without error.
		call(() -> { token.remove(new ITokenDocumentTicket() {
			@Override
			public byte[] getRequest() {
				return request;
			}

			@Override
			public byte[] getSign() {
				return sign;
			}
		}); return null; });
		return true;
	}

	@Override
	public TokenDocument getDocument(int docIndex) throws IOException, UnpluggedTokenException, TokenException {
		// docIndex is passed through unchanged, and the result is wrapped like any queue element.
		return toTokenDocument(call(() -> token.getDocument(docIndex)));
	}

	@Override
	public TokenDocument getFirstDocument() throws IOException, UnpluggedTokenException, TokenException {
		return toTokenDocument(call(token::getFirstDocument));
	}

	@Override
	public TokenDocument getLastDocument() throws IOException, UnpluggedTokenException, TokenException {
		return toTokenDocument(call(token::getLastDocument));
	}

	// TokenSignature

	@Override
	public long getSignCounter() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::getSignCounter);
	}

	@Override
	public byte[] sign(byte[] data) throws IOException, UnpluggedTokenException, TokenException {
		// Only the sign bytes of the token's answer are returned.
		return call(() -> token.sign(data)).getSign();
	}

	/**
	 * The token signs the event's fields joined by ';' in UTF-8: code, parameter, date in
	 * milliseconds, cash register id, token serial and attachment. Its certificate goes with the
	 * signature.
	 */
	@Override
	public SignedEvent signEvent(DeviceEvent event) throws IOException, UnpluggedTokenException, TokenException {
		// Fields are joined by string concatenation, so a null field appears as "null"; e.g. code
		// 5, parameter "x", a date of 1000 ms, id "12", serial "AB" and a null attachment give
		// "5;x;1000;12;AB;null".
		String data = event.getCode() + ";" + event.getParameter() + ";" + event.getDate().getTime() + ";"
				+ event.getCashRegisterId() + ";" + event.getTokenSerial() + ";" + event.getAttachment();
		byte[] sign = sign(data.getBytes(StandardCharsets.UTF_8));
		// The signature type is fixed to CMS_SI_MIN_BIGN; the sign and the certificate travel as
		// Base64 strings.
		return new SignedEvent(event, new SignedEvent.Signature(SignatureType.CMS_SI_MIN_BIGN.getValue(),
				Base64.encodeBase64String(sign), Base64.encodeBase64String(registrationInfo.getCertificate())));
	}

	// TimeSynchronization

	@Override
	public TimeSync generateTimeSyncRequest() throws IOException, TokenException, UnpluggedTokenException {
		// The token forms and signs the request document; both parts go into the TimeSync that
		// HttpTimeClient sends.
		TimeSyncData data = call(token::generateTimeSync);
		return new TimeSync(data.getDocument(), data.getSign());
	}

	@Override
	public boolean acceptTimeSyncTicket(TimeSyncTicket ticket) throws IOException, TokenException, UnpluggedTokenException {
		// The server's document and sign go back to the token unchanged; true is returned whenever
		// the token raises no error, and this method never returns false.
		call(() -> { token.acceptTimeSync(new TimeSyncData(ticket.getDocument(), ticket.getSign())); return null; });
		return true;
	}

	// ServerKeySet

	@Override
	public List<KeySetRecord> getKeySet() throws IOException, UnpluggedTokenException, TokenException {
		List<KeySetRecord> records = new ArrayList<>();
		// Each record's key id, public key and certificate serial become hex strings, and its
		// validity bounds become Dates.
		for (KeySet.Record record : call(token::getServerKeySet).getKeys()) {
			records.add(new KeySetRecord(TokenUtil.bytesToHex(record.getKeyId()), TokenUtil.bytesToHex(record.getPubKey()),
					TokenUtil.bytesToHex(record.getCertSn()), record.getNotBefore().toDate(), record.getNotAfter().toDate()));
		}
		return records;
	}

	@Override
	public void updateKeySet(byte[] message) throws IOException, UnpluggedTokenException, TokenException {
		// The message bytes go to the token unchanged.
		call(() -> { token.uploadServerKeySet(message); return null; });
	}

	// TokenMemory

	@Override
	public int cleanUnusedBlocks() throws IOException, UnpluggedTokenException, TokenException {
		return call(token::cleanLeadingStateBlocks);
	}

	@Override
	public BlocksMemoryUsage getBlocksMemoryUsage() throws IOException, UnpluggedTokenException, TokenException {
		QueueSizeInfo size = call(token::getQueueSize);
		// Occupied blocks, maximum blocks and document count, in that order, all come from one
		// queue-size answer.
		return new DefaultBlocksMemoryUsage(size.getOccupiedBlocksCount(), size.getMaxBlocksCount(), size.getDocumentsCount());
	}

	/**
	 * A document the user formed (a Q document) keeps its kind: a cheque or a Z report is a
	 * fiscal user document, anything else a custom one. A document the token formed becomes a
	 * CashDoc of the kind its first byte names.
	 */
	private TokenDocument toTokenDocument(ITokenDocument document) {
		// The date is converted before the branch, so user-formed and token-formed documents get
		// it the same way.
		DocumentDate date = toDate(document.getDate());
		by.peltelin.fiscal.cheque.rest.request.Document body = new by.peltelin.fiscal.cheque.rest.request.Document();
		if (document instanceof ITokenQDocument) {
			int type = ((ITokenQDocument) document).getType();
			// TYPE_GENERAL gets a plain UserDoc and every other Q type a FiscalUserDoc, which is
			// why the casts below for receipts and Z reports hold.
			UserDoc userDoc = type == ITokenQDocument.TYPE_GENERAL ? new UserDoc() : new FiscalUserDoc();
			// Q documents keep the base Document body; only token-formed documents switch it to a
			// CashDoc subtype.
			fill(userDoc, document, body);
			if (type == ITokenQDocument.TYPE_RECEIPT) {
				return new UserFormedChequeFacade((FiscalUserDoc) userDoc, date);
			} else if (type == ITokenQDocument.TYPE_ZREPORT) {
				return new UserFormedZReportFacade((FiscalUserDoc) userDoc, date);
			}
			return new UserTokenDocumentFacade(userDoc, date);
		}
		// A null type keeps the plain Document body, as does any type without a case below.
		FiscalDocumentType type = BinaryCodec.documentType(document.getDocument());
		if (type != null) {
			switch (type) {
				case SALE_CHEQUE: body = new CashDocSale(); break;
				case DEPOSIT_CHEQUE: body = new CashDocDeposit(); break;
				case WITHDRAW_CHEQUE: body = new CashDocWithdraw(); break;
				case MONEYBACK_CHEQUE: body = new CashDocMoneyBack(); break;
				case ROLLBACK_CHEQUE: body = new CashDocRollback(); break;
				case Z_REPORT: body = new CashDocZReport(); break;
			}
		}
		CashDoc cashDoc = new CashDoc();
		cashDoc.setDocId(docId(document));
		cashDoc.setDocument(fillBody(body, document));
		// The factory is given the CashDoc only after its docId and body are set.
		return new TokenDocumentFacade(cashDoc, documentTypeFactory.create(cashDoc), date);
	}

	private void fill(UserDoc userDoc, ITokenDocument document, by.peltelin.fiscal.cheque.rest.request.Document body) {
		userDoc.setDocId(docId(document));
		userDoc.setDocument(fillBody(body, document));
	}

	private static DocId docId(ITokenDocument document) {
		DocId docId = new DocId();
		docId.setUniqueId(TokenUtil.bytesToHex(document.getId()));
		// The counter is copied as the token reports it, beside the hex form of the id bytes.
		docId.setCounter(document.getCounter());
		return docId;
	}

	/**
	 * Body and sign in Base64; the token's certificate goes with the sign so the server can
	 * check it.
	 */
	private by.peltelin.fiscal.cheque.rest.request.Document fillBody(by.peltelin.fiscal.cheque.rest.request.Document body, ITokenDocument document) {
		by.peltelin.fiscal.cheque.rest.request.Signature signature = new by.peltelin.fiscal.cheque.rest.request.Signature();
		signature.setType(SignatureType.CMS_SI_MIN_BIGN);
		// The sign is the document's own; the certificate comes from the registration read when
		// the token was opened.
		signature.setValue(Base64.encodeBase64String(document.getSign()));
		signature.setCertificate(Base64.encodeBase64String(registrationInfo.getCertificate()));
		body.setBody(Base64.encodeBase64String(document.getDocument()));
		body.setSignature(signature);
		return body;
	}

	/**
	 * The token's date bytes, month first as UserDocumentWriter writes them; null when the token
	 * gave none.
	 */
	private static DocumentDate toDate(byte[] date) {
		// Fewer than six bytes gives null rather than an index error.
		if (date == null || date.length < 6) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		// clear zeroes the milliseconds and the other unset fields, so equal token bytes give
		// equal times.
		calendar.clear();
		// The year byte is offset from 2000 and the month shifted to Calendar's zero base; e.g.
		// bytes 3, 5, 24, 14, 7, 9 become 5 March 2024 14:07:09.
		calendar.set(2000 + date[2], date[0] - 1, date[1], date[3], date[4], date[5]);
		// Both steps use the default time zone, so the fields come back as given, e.g. year 24
		// again.
		return DocumentDate.from(calendar.getTime());
	}

	/**
	 * Lets each token command be passed as a lambda or method reference that throws the token's
	 * checked exceptions.
	 */
	private interface TokenCall<T> {
		T call() throws IOException, FiscalTokenException, DeviceNotConnectedException;
	}

	/**
	 * Only the two token exceptions are mapped; IOException and unchecked exceptions pass through
	 * unchanged.
	 */
	private static <T> T call(TokenCall<T> call) throws IOException, TokenException, UnpluggedTokenException {
		try {
			return call.call();
		} catch (FiscalTokenException e) {
			throw new TokenException(e, e.getCode());
		} catch (DeviceNotConnectedException e) {
			throw new UnpluggedTokenException(e);
		}
	}
}
