package by.peltelin.fiscal.hidapi.token;

import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Protocol for fiscal token queue processing.
 */
public interface IHidFiscalTokenQueue {
    /**
     * Receive the queue size.
     */
    QueueSizeInfo getQueueSize() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get number of documents saved in the queue.
     *
     */
    int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get a range of documents from the queue.
     *
     * @param number number of documents
     */
    List<ITokenDocument> getDocuments(int number) throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get an enumeration of documents in queue.
     */
    Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException;

    /**
     * Get a specific document from the queue.
     *
     * @param index document index
     */
    ITokenDocument getDocument(int index) throws IOException, FiscalTokenException, DeviceNotConnectedException,
            IndexOutOfBoundsException;

    /**
     * Get the first document from the queue.
     */
    ITokenDocument getFirstDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException,
            NoSuchElementException;

    /**
     * Get the last document from the queue.
     */
    ITokenDocument getLastDocument() throws IOException, FiscalTokenException, DeviceNotConnectedException,
            NoSuchElementException;

    /**
     * Remove the selected document from the queue.
     */
    void remove(ITokenDocumentTicket document) throws IOException, FiscalTokenException, DeviceNotConnectedException;

}
