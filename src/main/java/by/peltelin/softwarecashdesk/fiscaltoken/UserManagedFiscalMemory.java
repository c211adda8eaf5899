package by.peltelin.softwarecashdesk.fiscaltoken;

import by.peltelin.softwarecashdesk.fiscaltoken.cheque.Document;
import by.peltelin.softwarecashdesk.fiscaltoken.cheque.DocumentAttributes;

import java.io.IOException;

/**
 * Fiscal memory for documents formed by the caller. createDocument(params) returns a Document to
 * fill in. registerDocument then records it and returns its identifier. The overload with
 * overridingId registers it under the given id instead. writeCashDeskState stores the caller's
 * encoded cashier state together with the shift opening date. getCashDeskState returns the last
 * saved bytes unparsed, so the caller owns the encoding both when writing and when reading.
 * getNextReportNumber returns an int, while getNextChequeNumber returns a long.
 */
public interface UserManagedFiscalMemory {

    /**
     * Gets the number of next report to be written to fiscal memory.
     *
     * @return next report`s number to be written to fiscal memory.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    int getNextReportNumber() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets the number of the next cheque.
     *
     * @return next cheque`s number.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    long getNextChequeNumber() throws IOException, UnpluggedTokenException, TokenException;


    /**
     * Gets document instance for writing it into <code>registerDocument</code>.
     *
     * @param params custom document parameters.
     * @return the instance of <code>Document</code> class.
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    Document createDocument(DocumentAttributes params) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Registers the given user-formed document.
     *
     * @param fiscalizingDocument the document to be registered.
     * @return document`s identifier as a String object.
     *
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    String registerDocument(Document fiscalizingDocument) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Registers the given user-formed document using the given id.
     *
     * @param fiscalizingDocument the document to be registered.
     * @param overridingId the id to use
     * @return document`s identifier as a String object.
     *
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    String registerDocument(Document fiscalizingDocument, byte[] overridingId) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * This method saves last cashier state reported to fiscal memory
     *
     * @param shiftOpeningDate date of last shift opening
     * @param cashierState last known cashier state in encoded form
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    void writeCashDeskState(DocumentDate shiftOpeningDate, byte[] cashierState) throws IOException, UnpluggedTokenException, TokenException;

    /**
     * This method returns last saved cashier state from fiscal memory
     * @return last saved cashier state in encoded form to be parsed by caller
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    byte[] getCashDeskState() throws IOException, UnpluggedTokenException, TokenException;

}
