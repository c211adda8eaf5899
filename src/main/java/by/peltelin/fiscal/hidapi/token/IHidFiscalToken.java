package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.DeviceVersion;
import by.peltelin.fiscal.hidapi.token.param.KeySet;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.Range;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.IOException;
import java.util.List;

/**
 * Combines device commands with queue access. Every call may fail with IOException,
 * FiscalTokenException or DeviceNotConnectedException.
 */
public interface IHidFiscalToken extends IHidFiscalTokenQueue {

    String getLabel() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    /**
     * Takes raw bytes, while getLabel returns a String. The caller chooses the byte encoding.
     */
    void setLabel(byte[] label) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get the fiscal identification code.
     */
    byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get device pin code range.
     */
    Range getPinCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    /**
     * Get device puk code range.
     */
    Range getPukCodeLength() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    /**
     * Authorization.
     * @param role authorization role
     * @param code user password string.
     */
    void authorize(int role, String code) throws IOException, FiscalTokenException, DeviceNotConnectedException,
            IncorrectPinException, IllegalMesssageException;

    /**
     * Change pin code of token.
     */
    void changePin(String pinCode) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get the certificate data from token.
     */
    byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /*
     * Get token information from device certificate
     */
    IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Sign document.
     * @param data document data
     * @return signature
     */
    SignResult sign(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Register a sale cancellation.
     */
    void registerSaleCancellation(CancellationParam param) throws IOException, FiscalTokenException,
            DeviceNotConnectedException;

    /**
     * Register a sale correction.
     */
    void registerSaleCorrection(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Close session with token.
     */
    void close() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get transaction balance
     */
    List<BinaryAmount> getBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Collect funds.
     * @param amount received amount
     */
    byte[] getCashIn(byte[] amount) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get outcome balance.
     */
    List<BinaryAmount> getOutcomeBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Retrieve the currency rate information.
     * @param code iso code of currency
     */
    BinaryCurrencyRate getRate(byte[] code) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Create a document of x report.
     */
    byte[] xReport() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Read current working shift status.
     */
    boolean isShiftOpened() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Read device state.
     */
    byte[] getCashDeskState() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Write device state.
     */
    void writeCashDeskState(byte[] state) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Accept time synchronization data.
     */
    void acceptTimeSync(TimeSyncData timeSync) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Generate time synchronization data.
     */
    TimeSyncData generateTimeSync() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Upload server key set.
     */
    void uploadServerKeySet(byte[] serverKeySet) throws IOException, DeviceNotConnectedException, FiscalTokenException;

    /**
     * Raw bytes from the device; nothing is parsed here.
     */
    byte[] getLastChequeId() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * The report number is an int, but the cheque number is a long. Do not narrow the cheque
     * number to int.
     */
    int getNextReportNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    long getNextChequeNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Begin a new QDocument.
     *
     * @param header document header
     */
    void beginQTransaction(TokenDocumentTemplate header) throws IOException, FiscalTokenException,
            DeviceNotConnectedException;

    /**
     * Add QDocument line.
     */
    void appendQTransaction(byte[] line) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Read completed QDocument
     */
    byte[] releaseQTransaction() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Returns raw bytes like xReport.
     */
    byte[] xReportEx() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Create the report of closing a working shift.
     */
    ITokenDocument closeShiftEx(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Same signature as closeShiftEx. Both return the report as an ITokenDocument.
     */
    ITokenDocument closeShift(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Set device to low power mode.
     */
    void enableLowPowerMode() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * A long, matching ITokenDocument.getCounter.
     */
    long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    void openShift(OpenShiftParam param) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Header and body return nothing. Only addChequeTotals returns bytes.
     */
    void addChequeHeader(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    void addChequeBody(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Returns a parsed KeySet, whereas uploadServerKeySet takes raw bytes.
     */
    KeySet getServerKeySet() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    void prepareToFirmwareUpgrade() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    int getMaxDocumentSize() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    DeviceVersion getVersion() throws IOException, DeviceNotConnectedException, FiscalTokenException;

    int cleanLeadingStateBlocks() throws IOException, FiscalTokenException, DeviceNotConnectedException;
}
