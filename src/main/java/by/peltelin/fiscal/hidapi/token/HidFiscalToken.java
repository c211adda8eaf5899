/*
 * Drives a fiscal token over a HID session: each operation builds a TokenPacket from a numeric
 * command and its content, sends it through the ITokenSession and decodes the reply bytes by hand.
 * Multi-byte integers travel little-endian, so values are reversed before or after the big-endian
 * helpers at the bottom of the class. Variable-length fields travel as blobs: a two-byte
 * little-endian length followed by that many bytes, read by readBlob. The TokenFeature chooses
 * between command families: large-document commands with 32-bit indexes or block-based ones with
 * 16-bit indexes, chunked or whole reads, and V1 or V2 queue-file writes. Public methods
 * synchronize on the instance, which also guards the cached key set and certificate.
 */
package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.Range;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

public class HidFiscalToken implements IHidFiscalToken, CommandConst {
	/**
	 * Upper bound reported for PIN length when the feature set declares a maximum code length;
	 * otherwise the maximum equals the minimum.
	 */
	private static final int MAX_PIN_LEN = 24;
	private static final int MAX_PUK_LEN = 24;
	private static final int DEFAULT_AUTHORIZATION_TIMEOUT = 0x0;
	/**
	 * Size of each full data chunk sent by sign; 0x1000 is 4096 bytes.
	 */
	private static final int EXTERNAL_SIGN_PACKET_LEN = 0x1000;
	/**
	 * Size of each full chunk sent by appendQTransaction and writeCashDeskState, also 4096 bytes.
	 */
	private static final int QFILE_PACKET_LEN = 0x1000;
	/**
	 * Byte width of the unsigned 32-bit values decoded by bytesToUnsignedInt and of the trailing
	 * counter found in several replies.
	 */
	private static final int INT_SIZE = 4;
	/**
	 * Byte width of a blob length prefix, which is also the width of an unsigned 16-bit value.
	 */
	private static final int BLOB_SIZE = 2;

	private static final int LARGE_DOCUMENTS_TIMEOUT = 0x0;
	/**
	 * Two zero bytes; readLength decodes them as length 0, and several commands send them as fixed
	 * trailing or empty content.
	 */
	private static final byte[] ZERO_CONTENT = new byte[] {0, 0};

	private final HidDevice device;
	/**
	 * Device timeout applied only while authorize runs.
	 */
	private final int authorizationTimeout;
	/**
	 * Device timeout captured once at construction; authorize restores it afterwards, so it must
	 * reflect the device's normal setting.
	 */
	private final int defaultTimeout;
	private final ITokenSession session;
	private final TokenFeature tokenFeature;

	// cached data
	private KeySet keySet;
	/**
	 * Certificate cached by getCertificate after the first load; nothing in this class clears it.
	 */
	private byte[] certificate;

	public HidFiscalToken(HidDevice device, ITokenSession session, TokenFeature tokenFeature) {
		this(device, session, tokenFeature, DEFAULT_AUTHORIZATION_TIMEOUT);
	}

	/**
	 * The device's current timeout is read here and kept as the timeout that authorize returns to.
	 */
	public HidFiscalToken(HidDevice device, ITokenSession session, TokenFeature tokenFeature, int authorizationTimeout) {
		this.device = device;
		this.authorizationTimeout = authorizationTimeout;
		this.defaultTimeout = device.getTimeout();
		this.session = session;
		// fall back to an undefined feature set when none is given
		this.tokenFeature = tokenFeature != null ? tokenFeature : new UndefinedTokenFeature();
	}


	@Override
	public synchronized byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return session.send(new TokenPacket.Builder().setCommand(19).addContent(FIC).build());
	}

	@Override
	public synchronized DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		DeviceVersion version = getVersion();
		String label = getLabel();
		Range pinCodeLengthRange = getPinCodeLength();
		Range pukCodeLengthRange = getPukCodeLength();
		int maxDocumentSize = getMaxDocumentSize();
		return new DeviceAttributes(version, label, pinCodeLengthRange.getMin(),
			pukCodeLengthRange.getMin(), pinCodeLengthRange.getMax(),
			pukCodeLengthRange.getMax(), maxDocumentSize);
	}

	@Override
	public synchronized DeviceVersion getVersion() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		// The whole reply is reversed in place, so for a four-byte reply [patchLow, patchHigh,
		// minor, major] the array becomes [major, minor, patchHigh, patchLow].
		byte[] result = reverse(session.send(new TokenPacket.Builder().setCommand(17)
			.addContent(new byte[] {7}).build()));
		int major = result[0];
		int minor = result[1];
		// Bytes 2 and 3 of the reversed reply are read as a big-endian 16-bit value; for example
		// 0x01 0x02 gives patch 258.
		int patch = bytesToUnsignedShort(Arrays.copyOfRange(result, 2, 4)); // 16-bit
		return new DeviceVersion(major, minor, patch);
	}

	@Override
	public synchronized String getLabel() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// The first reply byte is the label length and the label is taken from the end of the
		// reply; a zero or negative length byte makes the method return null.
		byte[] result = session.send(new TokenPacket.Builder().setCommand(17)
			.addContent(new byte[] {0}).build());
		byte[] labelBytes = null;
		if (result[0] > 0) {
			labelBytes = Arrays.copyOfRange(result, result.length - result[0], result.length);
		}
		// The bytes are decoded with the platform default charset.
		return labelBytes != null ? new String(labelBytes) : null;
	}

	@Override
	public synchronized Range getPinCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		// Without the length attribute the minimum defaults to 4, and without a declared maximum
		// the range collapses, for example to Range(4, 4).
		int minPinCodeLength = tokenFeature.containsPinLengthAttribute()
			? (int) readDevAttrAsUnsignedInt(34)
			: 4;
		int maxPinCodeLength = tokenFeature.hasMaxCodeLen()
			? MAX_PIN_LEN
			: minPinCodeLength;
		return new Range(minPinCodeLength, maxPinCodeLength);
	}

	@Override
	public synchronized Range getPukCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		// Same scheme as the PIN range, with a default minimum of 8 and MAX_PUK_LEN as the
		// optional upper bound.
		int minPukCodeLength = tokenFeature.containsPinLengthAttribute()
			? (int) readDevAttrAsUnsignedInt(33)
			: 8;
		int maxPukCodeLength = tokenFeature.hasMaxCodeLen()
			? MAX_PUK_LEN
			: minPukCodeLength;
		return new Range(minPukCodeLength, maxPukCodeLength);
	}

	@Override
	public synchronized int getMaxDocumentSize() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return (int) readDevAttrAsUnsignedInt(15);
	}

	@Override
	public synchronized KeySet getServerKeySet() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		// The key set is fetched once and then served from the cache until uploadServerKeySet
		// clears it.
		if (keySet == null) {
			byte[] blob = readBlob(session.send(new TokenPacket.Builder()
				.setCommand(79)
				.build()));
			keySet = KeySet.from(blob);
		}
		return keySet;
	}

	@Override
	public synchronized void uploadServerKeySet(byte[] data) throws IOException, DeviceNotConnectedException,
			FiscalTokenException {
		// The cache is cleared before sending, so if the upload fails the next getServerKeySet
		// still reloads from the device.
		keySet = null; // clear cache
		session.send(new TokenPacket.Builder().setCommand(74)
			.addContent(data).build());
	}

	/**
	 * Reads one device attribute: the reply's first byte is a length and the following bytes are
	 * the value in little-endian order.
	 */
	private long readDevAttrAsUnsignedInt(int attr) throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] result = session.send(new TokenPacket.Builder().setCommand(17)
			.addContent(new byte[] {(byte) attr}).build());
		byte len = result[0];
		byte[] array = new byte[len];
		System.arraycopy(result, 1, array, 0, array.length);
		// After reversal the value is big-endian; bytesToUnsignedInt reads exactly four bytes, so
		// the reply needs a length byte of at least four.
		return bytesToUnsignedInt(reverse(array));
	}

	@Override
	public synchronized void authorize(int role, String pinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException,
			IncorrectPinException, IllegalMesssageException {
		// Empty or null PINs are rejected before any device traffic or timeout change.
		if (pinCode == null || pinCode.isEmpty()) {
			throw new IllegalArgumentException("pinCode value should be set");
		}
		try {
			// The authorization timeout is applied only for this exchange; the finally block
			// restores the default timeout even when authorization throws.
			device.setTimeout(authorizationTimeout);
			session.authorize(new ITokenSession.Authorizible(role, pinCode));
		} finally {
			device.setTimeout(defaultTimeout);
		}
	}

	@Override
	public synchronized void changePin(String newPinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		if (newPinCode == null || newPinCode.isEmpty()) {
			throw new IllegalArgumentException("pinCode value should be set");
		}
		// getBytes uses the platform default charset; the content is one length byte followed by
		// the PIN bytes, and ByteArrayOutputStream.write(int) keeps only the low eight bits of the
		// length.
		final byte[] pinCodeArray = newPinCode.getBytes();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(pinCodeArray.length);
		baos.write(pinCodeArray);
		session.send(new TokenPacket.Builder().setCommand(50).addContent(baos.toByteArray()).build());
	}

	@Override
	public synchronized void addChequeHeader(byte[] data) throws IOException, FiscalTokenException,
			DeviceNotConnectedException {
		// Cheque header, body and totals go out with the queue-modification timeout, which depends
		// on whether large documents are in use.
		session.send(new TokenPacket.Builder()
			.setCommand(97)
			.addContentAsBlob(data)
			.build(), getDocumentsQueueModificationTimeout());
	}

	@Override
	public synchronized void addChequeBody(byte[] data) throws IOException, FiscalTokenException,
			DeviceNotConnectedException {
		session.send(new TokenPacket.Builder()
			.setCommand(98)
			.addContentAsBlob(data)
			.build(), getDocumentsQueueModificationTimeout());
	}

	@Override
	public synchronized byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException,
			DeviceNotConnectedException {
		// Only the totals command returns data: the blob of the reply.
		return readBlob(session.send(new TokenPacket.Builder()
			.setCommand(99)
			.addContentAsBlob(data)
			.build(), getDocumentsQueueModificationTimeout()));
	}

	@Override
	public synchronized long getNextChequeNumber()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] read = session.send(new TokenPacket.Builder().setCommand(100).build());
		// The first four reply bytes are a little-endian unsigned 32-bit number, reordered here to
		// big-endian before conversion.
		return bytesToUnsignedInt(new byte[] {read[3],read[2],read[1],read[0]});
	}

	@Override
	public synchronized int getNextReportNumber()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {

		// Shares the reply of getNextChequeNumber; the report number sits in bytes 4 and 5,
		// little-endian.
		final byte[] read = session.send(new TokenPacket.Builder().setCommand(100).build());
		// Replies of fewer than six bytes carry no report number, so the operation is refused for
		// that device.
		if (read.length < 6) {
			throw new UnsupportedOperationException("Получение следующего номера Z-отчета недоступно для данного устройства");
		}
		return bytesToUnsignedShort(new byte[] {read[5],read[4]});
	}

	@Override
	public synchronized byte[] getLastChequeId()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return readBlob(session.send(new TokenPacket.Builder().setCommand(101).build()));
	}

	@Override
	public synchronized byte[] xReport()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return readBlob(session.send(new TokenPacket.Builder().setCommand(103).build()));
	}

	@Override
	public synchronized byte[] xReportEx()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return readBlob(session.send(new TokenPacket.Builder().setCommand(126).build()));
	}

	@Override
	public synchronized boolean isShiftOpened()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] read = session.send(new TokenPacket.Builder().setCommand(102).build());
		// Any nonzero first byte counts as an open shift.
		return read[0] != 0x0;
	}

	@Override
	public synchronized void openShift(OpenShiftParam p)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// A null rate list is treated the same as an empty one.
		final int ratesSize = p.getRates() != null ? p.getRates().size() : 0;
		// Content order: date as a blob, then the reversed UNP and cash register id bytes, then
		// the rates.
		TokenPacket.Builder builder = new TokenPacket.Builder()
			.setCommand(104)
			.addContentAsBlob(p.getDate())
			.addContent(reverse(p.getUnp()))
			.addContent(reverse(p.getCashRegisterId()));
		if (ratesSize > 0) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Each rate record is the currency bytes, units reversed to little-endian, only the
			// last byte of the scale, and the unscaled value reversed to little-endian.
			for (BinaryCurrencyRate rate : p.getRates()) {
				baos.write(rate.getCurrency());
				baos.write(reverse(rate.getUnits()));
				baos.write(new byte[]{rate.getScale()[3]});
				baos.write(reverse(rate.getUnscaledValue()));
			}
			builder.addContentAsBlob(baos.toByteArray());
		} else {
			// With no rates, two zero bytes stand where the rates blob would be, which decodes as
			// an empty blob.
			builder.addContent(ZERO_CONTENT);
		}
		session.send(builder.build());
	}

	@Override
	public synchronized BinaryCurrencyRate getRate(byte[] currency) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] read = session.send(new TokenPacket.Builder()
			.setCommand(115)
			.addContentAsBlob(currency)
			.build());
		// The reply mirrors a rate record from openShift: bytes 0-3 units, byte 4 scale, bytes 5-8
		// unscaled value, each multi-byte field little-endian and reversed here to big-endian.
		final byte[] units = reverse(new byte[]{read[0], read[1], read[2], read[3]});
		// The single scale byte is placed in the last of four bytes, the same position openShift
		// reads it from.
		final byte[] scale = new byte[]{0, 0, 0, read[4]};
		final byte[] unscaledValue = reverse(new byte[]{read[5], read[6], read[7], read[8]});
		return new BinaryCurrencyRate(currency, unscaledValue, scale, units);
	}

	@Override
	public synchronized ITokenDocument closeShift(byte[] date)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {

		// The close-shift reply is a blob holding the Z-report id, which is then looked up among
		// the stored documents.
		final byte[] id = readBlob(session.send(new TokenPacket.Builder().setCommand(105).addContentAsBlob(date).build()));
		return getZReport(id);
	}

	@Override
	public synchronized ITokenDocument closeShiftEx(byte[] date)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {

		final byte[] id = readBlob(session.send(new TokenPacket.Builder().setCommand(127).addContentAsBlob(date).build()));
		return getZReport(id);
	}

	/**
	 * Scans documents from the newest index down to 0, since the Z report just created is expected
	 * near the end of the queue.
	 */
	private ITokenDocument getZReport(byte[] id) throws FiscalTokenException, DeviceNotConnectedException, IOException {
		final int documentCount;
		final boolean useLargeDocuments = tokenFeature.useLargeDocuments();
		if (useLargeDocuments) {
			documentCount = getDocumentsCount();
		} else {
			documentCount = getOccupiedBlocksCount();
		}

		// In block mode documentCount is the number of occupied blocks, and readDocument returns
		// null for service blocks, which are skipped.
		for (int i = documentCount - 1; i >= 0; i--) {
			final ITokenDocument document;

			if (useLargeDocuments) {
				document = readLargeDocument(i);
			} else {
				document = readDocument(i);
			}

			if (document != null && Arrays.equals(id, document.getId())) {
				return document;
			}
		}
		// When no document carries the id, a placeholder with only the id, no body, no sign and
		// counter 0 is returned instead of throwing.
		return new TokenDocument(id, null, null, 0);
	}

	@Override
	public synchronized Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final List<ITokenDocument> documents = new ArrayList<ITokenDocument>();
		final int documentCount;
		final boolean useLargeDocuments = tokenFeature.useLargeDocuments();
		if (useLargeDocuments) {
			documentCount = getDocumentsCount();
		} else {
			documentCount = getOccupiedBlocksCount();
		}
		// In block mode the loop runs over blocks, not documents, so the returned list can be
		// shorter than the loop count.
		for(int i = 0; i < documentCount; i++) {
			final ITokenDocument document;
			if (useLargeDocuments) {
				document = readLargeDocument(i);
			} else {
				document = readDocument(i);
			}
			if (document != null) {
				documents.add(document);
			}
		}
		return Collections.enumeration(documents);
	}

	@Override
	public synchronized List<ITokenDocument> getDocuments(int numbers)
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final List<ITokenDocument> documents = new ArrayList<ITokenDocument>();
		final int documentCount;
		final boolean useLargeDocuments = tokenFeature.useLargeDocuments();
		if (useLargeDocuments) {
			documentCount = getDocumentsCount();
		} else {
			documentCount = getOccupiedBlocksCount();
		}
		// A zero or negative request returns an empty list, though the count query has already
		// been sent.
		if (numbers > 0) {
			for (int i = 0; i < documentCount; i++) {
				final ITokenDocument document;

				if (useLargeDocuments) {
					document = readLargeDocument(i);
				} else {
					document = readDocument(i);
				}

				if (document != null) {
					documents.add(document);
					// numbers counts down only for non-null documents, so service or empty blocks
					// do not consume the requested amount.
					if (--numbers == 0) {
						break;
					}
				}
			}
		}
		return documents;
	}

	@Override
	public synchronized ITokenDocument getDocument(int index) throws IOException, FiscalTokenException,
			DeviceNotConnectedException, IndexOutOfBoundsException {
		// The bounds check uses the document count, not the block count that findDocument walks in
		// block mode.
		QueueSizeInfo queueSize = getQueueSize();
		if (index >= queueSize.getDocumentsCount()) {
			throw new IndexOutOfBoundsException(String.format(
				"attempt to get document with index %d, documentsCount = %d. Index should be from 0 to documentsCount-1",
				index, queueSize.getDocumentsCount()));
		} else if (index < 0) {
			throw new IndexOutOfBoundsException(String.format(
				"attempt to get document with negative index (%d). Index should be from 0 to documentsCount-1",
				index));
		}
		ITokenDocument document = findDocument(index);
		if (document == null) {
			throw new IllegalStateException("document with index " + index + " not found");
		} else {
			return document;
		}
	}

	@Override
	public synchronized ITokenDocument getFirstDocument() throws IOException, FiscalTokenException,
		DeviceNotConnectedException, NoSuchElementException {

		QueueSizeInfo queueSize = getQueueSize();
		if (queueSize.getDocumentsCount() == 0) {
			throw new NoSuchElementException("documents queue is empty");
		}
		ITokenDocument document = findDocument(0);
		if (document == null) {
			throw new IllegalStateException("first document not found");
		}
		return document;
	}

	/**
	 * Maps an ordinal among real documents to a block: service blocks or blocks without data are
	 * passed over, so with block types [0, 1, 2] index 1 resolves to block 2.
	 */
	private ITokenDocument findDocument(int documentIndex)
			throws FiscalTokenException, DeviceNotConnectedException, IOException {
		// Large-document devices address documents directly by index, so no scan is needed.
		if (tokenFeature.useLargeDocuments()) {
			return readLargeDocument(documentIndex);
		}

		final boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
		int blocksCount = getQueueSize().getOccupiedBlocksCount();
		// Starts at -1 so the first counted document reaches 0.
		int documentCounter = -1;
		for (int i = 0; i < blocksCount; i++) {
			// With queue-file support the block type is checked first so service blocks are
			// skipped without reading their content.
			if (readDocumentQFile) {
				final DocumentRef documentRef = getDocumentType(i);
				if (!documentRef.isService() && ++documentCounter == documentIndex) {
					return readDocumentQFile(i, documentRef);
				}
			} else {
				// Without queue-file support every block is read as a cheque; blocks that report
				// no data come back null and are not counted.
				final ITokenDocument document = readCheque(i);
				if (document != null && ++documentCounter == documentIndex) {
					return document;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized ITokenDocument getLastDocument() throws IOException, FiscalTokenException,
		DeviceNotConnectedException, NoSuchElementException {
		final QueueSizeInfo queueSize = getQueueSize();
		if (queueSize.getDocumentsCount() == 0) {
			throw new NoSuchElementException("documents queue is empty");
		}

		// Large-document devices take the last index straight from the document count.
		if (tokenFeature.useLargeDocuments()) {
			return readLargeDocument(queueSize.getDocumentsCount() - 1);
		}

		final boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
		int blocksCount = queueSize.getOccupiedBlocksCount();
		// Walks blocks from the newest backwards and returns the first one that is a real
		// document.
		for (int i = blocksCount - 1; i >= 0; i--) {
			if (readDocumentQFile) {
				final DocumentRef documentRef = getDocumentType(i);
				if (!documentRef.isService()) {
					return readDocumentQFile(i, documentRef);
				}
			} else {
				final ITokenDocument document = readCheque(i);
				if (document != null) {
					return document;
				}
			}
		}

		// Reached when the queue reports documents but every block is a service block or empty.
		throw new IllegalStateException("last document not found");
	}

	@Override
	public synchronized void beginQTransaction(TokenDocumentTemplate template)
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// Opens a queue-file write; the sequence is begin, any number of appendQTransaction calls,
		// then releaseQTransaction, and all three pick V1 or V2 commands from the same feature
		// flag.
		final int timeout = getDocumentsQueueModificationTimeout();
		final int type = template.getType();
		final long chequeNumber = template.getChequeNumber();
		final int reportNumber = template.getReportNumber();
		final byte[] date = template.getDate();

		final int writeQFileBeginCommand;
		if (tokenFeature.useV2WriteQFileCommands()) {
			writeQFileBeginCommand = 132;
		} else {
			writeQFileBeginCommand = 129;
		}
		// Content: document type, cheque number as four little-endian bytes, report number as two
		// little-endian bytes, date blob, then two zero bytes.
		session.send(new TokenPacket.Builder()
			.setCommand(writeQFileBeginCommand)
			.addContent(type)
			.addContent(reverse(unsignedIntToBytes(chequeNumber)))
			.addContent(reverse(unsignedShortToBytes(reportNumber)))
			.addContentAsBlob(date)
			.addContent(ZERO_CONTENT)
			.build(), timeout);
	}

	/**
	 * Sends the remainder first and then whole 4096-byte chunks: for 9000 bytes, 9000 % 4096 =
	 * 808, so it sends 0-808, then 808-4904 and 4904-9000.
	 */
	@Override
	public synchronized void appendQTransaction(byte[] data)
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		int timeout = getDocumentsQueueModificationTimeout();
		int length = data.length;
		int start = 0;
		int end = length % QFILE_PACKET_LEN;
		int writeQFileContinueCommand;
		if (tokenFeature.useV2WriteQFileCommands()) {
			writeQFileContinueCommand = 133;
		} else {
			writeQFileContinueCommand = 130;
		}
		// When the length is an exact multiple of 4096 there is no remainder packet and only full
		// chunks go out; empty data sends nothing.
		if (end > 0) {
			session.send(new TokenPacket.Builder()
				.setCommand(writeQFileContinueCommand)
				.addContentAsBlob(Arrays.copyOfRange(data, start, end))
				.build(), timeout);
		}

		// Each pass advances the window by exactly one full chunk, starting where the remainder
		// ended.
		for (int i = 0; i < length / QFILE_PACKET_LEN; i++) {
			start = end; end += QFILE_PACKET_LEN;
			session.send(new TokenPacket.Builder()
				.setCommand(writeQFileContinueCommand)
				.addContentAsBlob(Arrays.copyOfRange(data, start, end))
				.build(), timeout);
		}
	}

	/**
	 * Same remainder-first chunking as appendQTransaction but always with one fixed command,
	 * independent of the V2 flag.
	 */
	@Override
	public synchronized void writeCashDeskState(byte[] cashDeskState)
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		int timeout = getDocumentsQueueModificationTimeout();
		int length = cashDeskState.length;
		int start = 0;
		int end = length % QFILE_PACKET_LEN;

		if (end > 0) {
			session.send(new TokenPacket.Builder()
				.setCommand(134)
				.addContentAsBlob(Arrays.copyOfRange(cashDeskState, start, end))
				.build(), timeout);
		}

		for (int i = 0; i < length / QFILE_PACKET_LEN; i++) {
			start = end; end += QFILE_PACKET_LEN;
			session.send(new TokenPacket.Builder()
				.setCommand(134)
				.addContentAsBlob(Arrays.copyOfRange(cashDeskState, start, end))
				.build(), timeout);
		}
	}

	@Override
	public synchronized byte[] releaseQTransaction()
			throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final int timeout = getDocumentsQueueModificationTimeout();
		final int writeQFileEndCommand;
		if (tokenFeature.useV2WriteQFileCommands()) {
			writeQFileEndCommand = 135;
		} else {
			writeQFileEndCommand = 131;
		}
		// Closes the queue-file write started by beginQTransaction and returns the blob of the
		// reply.
		final byte[] packet = session.send(new TokenPacket.Builder()
			.setCommand(writeQFileEndCommand)
			.addContent(ZERO_CONTENT)
			.build(), timeout);
		return readBlob(packet);
	}

	/**
	 * Returns null for service blocks when block types can be read, so callers treat null as "not
	 * a document".
	 */
	private ITokenDocument readDocument(int index) throws IOException, FiscalTokenException,
		DeviceNotConnectedException {
		final boolean readDocumentQFile = tokenFeature.canReadDocumentQFile();
		if (readDocumentQFile) {
			final DocumentRef documentRef = getDocumentType(index);
			if (!documentRef.isService()) {
				return readDocumentQFile(index, documentRef);
			}
		} else {
			return readCheque(index);
		}
		return null;
	}

	/**
	 * Needs two further round trips: one for id, sign and counter, then the body in chunks;
	 * queue-file documents are wrapped with their sub value.
	 */
	private ITokenDocument readDocumentQFile(int index, DocumentRef documentRef)
			throws FiscalTokenException, DeviceNotConnectedException, IOException {
		final DocumentInfo info = getDocumentInfo(index);
		final byte[] body = getDocumentByChunks(index);
		final TokenDocument tokenDocument = new TokenDocument(info.id, body, info.sign, info.counter);
		return documentRef.isQFile()
			? new TokenQDocument(documentRef.sub, tokenDocument)
			: tokenDocument;
	}

	private ITokenDocument readCheque(int index)
			throws FiscalTokenException, DeviceNotConnectedException, IOException {
		// Reads the body either in chunks or with a single content command, depending on the
		// feature set.
		final boolean readDocumentByChunks = tokenFeature.canReadDocumentByChunks();
		byte[] document = null;
		try {

			document = readDocumentByChunks
				? getDocumentByChunks(index)
				: getDocumentContent(index);

		} catch (FiscalTokenException ex) {
			// A no-data error means the block is empty and yields null; any other token error
			// propagates.
			if (!ex.isErrorFor(TokenError.AVQFR_NO_DATA.errorCode)) {
				throw ex;
			}
		}
		// Id, sign and counter are fetched only when a body was actually read.
		if (document != null) {
			final DocumentInfo info = getDocumentInfo(index);
			return new TokenDocument(info.id, document, info.sign, info.counter);
		}
		return null;
	}

	/**
	 * Fetches a document's header in one command and its body in chunks, both with the
	 * large-document timeout.
	 */
	private ITokenDocument readLargeDocument(long index)
			throws FiscalTokenException, DeviceNotConnectedException, IOException {
		final byte[] result =
			session.send(new TokenPacket.Builder().setCommand(123)
				.addContent(reverse(unsignedIntToBytes(index))).build(), LARGE_DOCUMENTS_TIMEOUT);
		// Reply layout: byte 0 type, byte 1 sub, bytes 2-5 body size little-endian, then date,
		// sign and id blobs, and a four-byte counter at the very end.
		final DocumentRef documentRef = new DocumentRef(result[0], result[1]);
		final long documentSize = bytesToUnsignedInt(new byte[]{result[5], result[4], result[3], result[2]});
		final byte[] date = readBlob(Arrays.copyOfRange(result, 6, result.length));
		// The date blob starts at byte 6, so the sign blob starts after its two-byte prefix: a
		// 7-byte date puts the sign at 6 + 2 + 7 = 15.
		final int signStartIndex = date.length + 8;
		final byte[] sign = readBlob(Arrays.copyOfRange(result, signStartIndex, result.length));
		// The id follows the sign and its prefix: with the sign at 15 and 64 bytes long, the id
		// starts at 15 + 2 + 64 = 81.
		final int idStartIndex = signStartIndex + BLOB_SIZE + sign.length;
		final byte[] id = readBlob(Arrays.copyOfRange(result, idStartIndex, result.length));
		final long counter = bytesToUnsignedInt(reverse(Arrays.copyOfRange(result, result.length - INT_SIZE, result.length)));
		final byte[] body = getLargeDocumentByChunks(index, documentSize, LARGE_DOCUMENTS_TIMEOUT);

		final TokenDocument tokenDocument = new TokenDocument(id, body, sign, counter, date);
		return documentRef.isQFile()
			? new TokenQDocument(documentRef.sub, tokenDocument)
			: tokenDocument;
	}


	/**
	 * Index, size and offset are each sent as 16-bit little-endian values in that order;
	 * unsignedShortToBytes keeps only the low 16 bits.
	 */
	private byte[] readDocumentChunk(int index, int offset, int size)
		throws IOException, DeviceNotConnectedException, FiscalTokenException {
		final byte[] indexArray = reverse(unsignedShortToBytes(index));
		final byte[] sizeArray = reverse(unsignedShortToBytes(size));
		final byte[] offsetArray = reverse(unsignedShortToBytes(offset));
		final byte[] packet = session.send(new TokenPacket.Builder().
			setCommand(120)
			.addContent(indexArray)
			.addContent(sizeArray)
			.addContent(offsetArray)
			.build());
		return readBlob(packet);
	}

	@Override
	public synchronized void remove(ITokenDocumentTicket ticket) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// Removal is sent with the ticket's request and sign and the queue-modification timeout.
		remove(ticket.getRequest(), ticket.getSign(), getDocumentsQueueModificationTimeout());
	}

	@Override
	public synchronized IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// Loads the certificate from the device on every call and does not use or fill the
		// certificate cache.
		return HidFiscalTokenInfo.createFrom(loadCertificate());
	}

	@Override
	public synchronized byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// The first call loads and caches the certificate; later calls return the same array.
		if (certificate == null) {
			certificate = loadCertificate();
		}
		return certificate;
	}

	@Override
	public synchronized List<BinaryAmount> getBalance()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final List<byte[]> currencies = getCurrencies();
		final List<BinaryAmount> amounts = new ArrayList<BinaryAmount>();
		// One command per currency; each amount is the first six bytes of the reply blob.
		for (byte[] currency : currencies) {
			final byte[] send = session.send(new TokenPacket.Builder().setCommand(114)
				.addContentAsBlob(currency).build());
			final byte[] data = readBlob(send);
			amounts.add(new BinaryAmount(currency, Arrays.copyOfRange(data, 0, 6)));
		}
		return amounts;
	}

	@Override
	public synchronized List<BinaryAmount> getOutcomeBalance()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final List<byte[]> currencies = getCurrencies();
		final List<BinaryAmount> amounts = new ArrayList<BinaryAmount>();
		for (byte[] currency : currencies) {
			final byte[] send = session.send(new TokenPacket.Builder().setCommand(125)
				.addContentAsBlob(currency).build());
			final byte[] data = readBlob(send);
			amounts.add(new BinaryAmount(currency, Arrays.copyOfRange(data, 0, 6)));
		}
		return amounts;
	}

	/**
	 * The currency blob is a run of four-byte records of which the first three bytes form the
	 * currency: a 12-byte blob yields the ranges 0-3, 4-7 and 8-11.
	 */
	private List<byte[]> getCurrencies() throws IOException, DeviceNotConnectedException, FiscalTokenException {
		byte[] read = readBlob(session.send(new TokenPacket.Builder().setCommand(112).build()));
		List<byte[]> currencies = new ArrayList<byte[]>();
		int pos = 0;
		// Integer division drops a trailing partial record.
		for (int i = 0; i < read.length / 4; i++) {
			int end = pos + 3;
			currencies.add(Arrays.copyOfRange(read, pos, end));
			pos = end + 1;
		}
		return currencies;
	}

	@Override
	public synchronized byte[] getCashIn(byte[] currency)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		byte[] read = readBlob(session.send(new TokenPacket.Builder().setCommand(113)
			.addContentAsBlob(currency).build()));
		// Like the balance calls, only the first six bytes of the blob are kept.
		return Arrays.copyOfRange(read, 0, 6);
	}

	@Override
	public synchronized void close() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		session.close();
	}

	/**
	 * In block mode the occupied block count is the first two reply bytes, little-endian;
	 * readLength is used only as a 16-bit reader here.
	 */
	private int getOccupiedBlocksCount() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return readLength(session.send(new TokenPacket.Builder().setCommand(106).build()));
	}

	@Override
	public synchronized int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		byte[] packet;
		// Large-document devices report the count as the first four reply bytes, little-endian,
		// and it must fit in an int.
		if (tokenFeature.useLargeDocuments()) {
			packet = session.send(new TokenPacket.Builder().setCommand(122).build());
			final long documentsCount = bytesToUnsignedInt(new byte[]{packet[3], packet[2], packet[1], packet[0]});
			return longToInt(documentsCount, "documentsCount");
		} else {
			// Block-based devices carry the document count in bytes 4 and 5 of the same reply that
			// getOccupiedBlocksCount reads.
			packet = session.send(new TokenPacket.Builder().setCommand(106).build());
			return bytesToUnsignedShort(new byte[]{packet[5], packet[4]});
		}
	}

	@Override
	public synchronized QueueSizeInfo getQueueSize() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		if (tokenFeature.useLargeDocuments()) {
			// Large-document reply: three little-endian 32-bit values in order documents, occupied
			// blocks, maximum blocks.
			final byte[] result = session.send(new TokenPacket.Builder().setCommand(122).build());
			final long documentsCount = bytesToUnsignedInt(new byte[]{result[3], result[2], result[1], result[0]});
			final long occupiedBlocksCount = bytesToUnsignedInt(new byte[]{result[7], result[6], result[5], result[4]});
			final long maxBlocksCount = bytesToUnsignedInt(new byte[]{result[11], result[10], result[9], result[8]});
			// QueueSizeInfo takes occupied, maximum and documents in that order, which differs
			// from the reply order.
			return new QueueSizeInfo(
				longToInt(occupiedBlocksCount,"occupiedBlocksCount"),
				longToInt(maxBlocksCount, "maxBlocksCount"),
				longToInt(documentsCount, "documentsCount")
			);
		} else {
			// Block-based reply: three little-endian 16-bit values in order occupied blocks,
			// maximum blocks, documents.
			final byte[] result = session.send(new TokenPacket.Builder().setCommand(106).build());
			final int occupiedBlocksCount = bytesToUnsignedShort(new byte[]{result[1], result[0]});
			final int maxBlocksCount = bytesToUnsignedShort(new byte[]{result[3], result[2]});
			final int documentsCount = bytesToUnsignedShort(new byte[]{result[5], result[4]});
			return new QueueSizeInfo(occupiedBlocksCount, maxBlocksCount, documentsCount);
		}
	}

	/**
	 * Returns the large documents timeout if large documents are used,
	 * otherwise returns the device's current timeout
	 */
	private int getDocumentsQueueModificationTimeout() throws FiscalTokenException, DeviceNotConnectedException, IOException {
		// Reads the device timeout at call time rather than the value captured at construction.
		return tokenFeature.useLargeDocuments()
			? LARGE_DOCUMENTS_TIMEOUT
			: device.getTimeout();
	}

	@Override
	public synchronized SignResult sign(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// Signing runs as a start command with two zero bytes, data commands, then a finish
		// command whose reply carries the result.
		session.send(new TokenPacket.Builder().setCommand(81)
			.addContent(ZERO_CONTENT).build());
		int length = data.length;
		int start = 0;
		// Same remainder-first chunking as queue writes: a 4096-byte input has no remainder, so
		// one full chunk 0-4096 is sent; empty input sends only start and finish.
		int end = length % EXTERNAL_SIGN_PACKET_LEN;
		if (end > 0) {
			session.send(new TokenPacket.Builder().setCommand(82)
				.addContentAsBlob(Arrays.copyOfRange(data, start, end)).build());
		}
		for (int i = 0; i < length / EXTERNAL_SIGN_PACKET_LEN; i++) {
			start = end; end += EXTERNAL_SIGN_PACKET_LEN;
			session.send(new TokenPacket.Builder().setCommand(82)
				.addContentAsBlob(Arrays.copyOfRange(data, start, end)).build());
		}
		final byte[] packet = session.send(new TokenPacket.Builder().setCommand(83)
			.addContent(ZERO_CONTENT).build());
		// The finish reply starts with the sign as a blob and ends with a four-byte little-endian
		// counter.
		byte[] sign = readBlob(packet);
		byte[] counter = Arrays.copyOfRange(packet, packet.length - INT_SIZE, packet.length);
		return new SignResult(sign, bytesToUnsignedInt(reverse(counter)));
	}

	@Override
	public synchronized long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		byte[] read = session.send(new TokenPacket.Builder().setCommand(84).build());
		// The whole reply is reversed, so a four-byte little-endian counter becomes big-endian
		// before conversion.
		return bytesToUnsignedInt(reverse(read));
	}


	@Override
	public synchronized void setLabel(final byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// Content is a zero byte, one length byte and the label bytes; only the low eight bits of
		// the length are written.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(0x00);
		baos.write(data.length);
		baos.write(data);
		session.send(new TokenPacket.Builder().setCommand(18).addContent(baos.toByteArray()).build());
	}

	@Override
	public synchronized void registerSaleCorrection(byte[] sum)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		session.send(new TokenPacket.Builder().setCommand(116).addContentAsBlob(sum).build());
	}

	@Override
	public synchronized void registerSaleCancellation(CancellationParam paramAmount)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {

		final BinaryAmount amount = paramAmount.getAmount();
		// Content: currency and amount value as blobs, corrections count reversed to
		// little-endian, then corrections sum as a blob.
		session.send(new TokenPacket.Builder().setCommand(117)
			.addContentAsBlob(amount.getCurrency())
			.addContentAsBlob(amount.getValue())
			.addContent(reverse(paramAmount.getCorrectionsCount()))
			.addContentAsBlob(paramAmount.getCorrectionsSum())
			.build());
	}

	@Override
	public synchronized TimeSyncData generateTimeSync()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// The reply holds two consecutive blobs, document then sign; the sign blob starts after
		// the document's two-byte prefix and bytes.
		final byte[] data = session.send(new TokenPacket.Builder().setCommand(118).build());
		final byte[] document = readBlob(data);
		final byte[] sign = readBlob(Arrays.copyOfRange(data, BLOB_SIZE + document.length, data.length));
		return new TimeSyncData(document, sign);
	}

	@Override
	public synchronized void acceptTimeSync(TimeSyncData data)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		// The sign blob is sent before the document blob, the reverse of the order
		// generateTimeSync reads them.
		session.send(new TokenPacket.Builder().setCommand(119)
			.addContentAsBlob(data.getSign())
			.addContentAsBlob(data.getDocument())
			.build());
	}

	@Override
	public synchronized void enableLowPowerMode()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		session.send(new TokenPacket.Builder().setCommand(161).build());
	}

	@Override
	public synchronized byte[] getCashDeskState()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] result = session.send(new TokenPacket.Builder().setCommand(136).build());
		return readBlob(result);
	}

	@Override
	public synchronized int cleanLeadingStateBlocks()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] cleanedBlocksCount = session.send(new TokenPacket.Builder().setCommand(137).build());
		// The reply is reversed whole, so a two-byte little-endian count is read as big-endian.
		return bytesToUnsignedShort(reverse(cleanedBlocksCount));
	}

	@Override
	public synchronized void prepareToFirmwareUpgrade()
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		session.send(new TokenPacket.Builder().setCommand(166).build());
	}

	/**
	 * Reads the body in pieces of at most 7577 bytes: a 16000-byte document takes chunks of 7577,
	 * 7577 and 846.
	 */
	private byte[] getDocumentByChunks(int index)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		int size = getDocumentSize(index);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int offset = 0;
		// The do-while sends at least one request, so a zero-size document still issues one chunk
		// read of size 0.
		do {
			int chunk = Math.min(size, 7577);
			baos.write(readDocumentChunk(index, offset, chunk));
			size -= chunk;
			offset += chunk;
		} while (size > 0);
		return baos.toByteArray();
	}

	/**
	 * Same chunking as getDocumentByChunks but with 32-bit index and offset and an explicit
	 * timeout.
	 */
	private byte[] getLargeDocumentByChunks(long index, long documentSize, int timeout)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		long size = documentSize;
		long offset = 0;
		do {
			// The cast is safe because the chunk never exceeds 7577.
			int chunk = (int) Math.min(size, 7577L);
			baos.write(readLargeDocumentChunk(index, offset, chunk, timeout));
			size -= chunk;
			offset += chunk;
		} while (size > 0);
		return baos.toByteArray();
	}

	/**
	 * Index and offset go out as 32-bit little-endian values and size as 16-bit, in the order
	 * index, offset, size.
	 */
	private byte[] readLargeDocumentChunk(long index, long offset, int size, int timeout)
			throws IOException, DeviceNotConnectedException, FiscalTokenException {
		final byte[] indexArray = reverse(unsignedIntToBytes(index));
		final byte[] offsetArray = reverse(unsignedIntToBytes(offset));
		final byte[] sizeArray = reverse(unsignedShortToBytes(size));
		final byte[] packet = session.send(new TokenPacket.Builder().
			setCommand(124)
			.addContent(indexArray)
			.addContent(offsetArray)
			.addContent(sizeArray)
			.build(), timeout);
		return readBlob(packet);
	}

	/**
	 * Whole-document read used when the device cannot read by chunks.
	 */
	private byte[] getDocumentContent(int index)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] indexArray = reverse(unsignedShortToBytes(index));
		return readBlob(session.send(new TokenPacket.Builder().setCommand(107)
			.addContent(indexArray).build()));
	}

	/**
	 * The reply's first byte is the block type and the second its sub value.
	 */
	private DocumentRef getDocumentType(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] indexArray = reverse(unsignedShortToBytes(index));
		final byte[] read = session.send(new TokenPacket.Builder().setCommand(121)
			.addContent(indexArray).build());
		return new DocumentRef(read);
	}

	/**
	 * The reply holds a sign blob, then an id blob, and ends with a four-byte little-endian
	 * counter.
	 */
	private DocumentInfo getDocumentInfo(int index)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] indexArray = reverse(unsignedShortToBytes(index));
		final byte[] data = session.send(new TokenPacket.Builder()
			.setCommand(108)
			.addContent(indexArray)
			.build());
		final byte[] sign = readBlob(data);
		final byte[] id = readBlob(Arrays.copyOfRange(data, BLOB_SIZE + sign.length, data.length));
		byte[] counter = Arrays.copyOfRange(data, data.length - INT_SIZE, data.length);
		return new DocumentInfo(id, sign, bytesToUnsignedInt(reverse(counter)));
	}

	private int getDocumentSize(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException {
		final byte[] indexArray = reverse(unsignedShortToBytes(index));
		final byte[] data = session.send(new TokenPacket.Builder()
			.setCommand(109)
			.addContent(indexArray)
			.build());
		// The reply is reversed whole and its first two bytes read as big-endian, which suits a
		// two-byte little-endian size.
		return bytesToUnsignedShort(reverse(data));
	}

	/**
	 * The sign blob is sent before the request blob.
	 */
	private void remove(byte[] request, byte[] sign, int timeout)
		throws IOException, FiscalTokenException, DeviceNotConnectedException {
		session.send(new TokenPacket.Builder()
			.setCommand(110)
			.addContentAsBlob(sign)
			.addContentAsBlob(request)
			.build(), timeout);
	}

	private byte[] loadCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException {
		return readBlob(session.send(new TokenPacket.Builder().setCommand(77).build()));
	}


	/** returns the blob length stored little-endian in the first two bytes of the packet */
	private int readLength(final byte[] packet) {
		return bytesToUnsignedShort(new byte[]{packet[1], packet[0]});
	}

	/** returns the blob that follows the two-byte length prefix of the packet */
	private byte[] readBlob(final byte[] packet) {
		final int len = readLength(packet);
		final byte[] array = new byte[len];
		System.arraycopy(packet, BLOB_SIZE, array, 0, array.length);
		return array;
	}

	/**
	 * Reverses in place and returns the same array, so the passed array itself is changed; callers
	 * pass freshly built arrays or rely on this.
	 */
	private byte[] reverse(final byte[] array) {
		for (int i = 0, j = array.length - 1; j > i; i++, j--) {
			final byte tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
		}
		return array;
	}

	/**
	 * Reads the first four bytes as a big-endian unsigned value, so the result is never negative.
	 */
	private long bytesToUnsignedInt(final byte[] bytes) {
		return bytesToLong(bytes, INT_SIZE);
	}

	/**
	 * Reads the first two bytes as a big-endian unsigned value in the range 0 to 65535.
	 */
	private int bytesToUnsignedShort(final byte[] bytes) {
		return (int)bytesToLong(bytes, BLOB_SIZE);
	}

	private byte[] unsignedShortToBytes(int v) {
		return longToBytes(v, BLOB_SIZE);
	}

	private byte[] unsignedIntToBytes(long v) {
		return longToBytes(v, INT_SIZE);
	}

	/**
	 * Writes big-endian and keeps only the low len bytes: 0x12345 with len 2 gives 0x23 0x45.
	 */
	private byte[] longToBytes(long l, final int len) {
		byte[] result = new byte[len];
		for (int i = len - 1; i >= 0; i--) {
			result[i] = (byte)(l & 0xFF);
			l >>= 8;
		}
		return result;
	}

	/**
	 * Masking each byte with 0xFF keeps negative byte values from sign-extending into the result.
	 */
	private long bytesToLong(byte[] b, final int len) {
		long result = 0;
		for (int i = 0; i < len; i++) {
			result <<= 8;
			result |= (b[i] & 0xFF);
		}
		return result;
	}

	/**
	 * Rejects values outside int range, for example a count of 3,000,000,000 exceeds 2,147,483,647
	 * and throws.
	 */
	private int longToInt(long value, String name) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			throw new IllegalStateException(
				String.format("%s value (%d) is out of range of integer values", name, value));
		}
		return (int) value;
	}

	/**
	 * Block or document kind taken from a reply: type 0 marks a service block and type 2 a queue
	 * file, whose sub value is passed to TokenQDocument.
	 */
	private class DocumentRef {
		final int type;
		final int sub;

		DocumentRef(final byte[] array) {
			this(array[0], array[1]);
		}

		DocumentRef(final int type, final int sub) {
			this.type = type;
			this.sub = sub;
		}

		boolean isService() { return type == 0; }
		boolean isQFile() { return 2 == type; }
	}

	/**
	 * Id, sign and counter of a block-addressed document, decoded by getDocumentInfo.
	 */
	private class DocumentInfo {
		final byte[] id;
		final byte[] sign;
		final long counter;

		DocumentInfo(byte[] id, byte[] sign, long counter) {
			this.id = id;
			this.sign = sign;
			this.counter = counter;
		}
	}
}
