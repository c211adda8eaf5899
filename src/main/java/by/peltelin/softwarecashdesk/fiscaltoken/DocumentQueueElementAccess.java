package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Looks up single documents of the token's document queue. An empty queue or a bad index is
 * reported with NoSuchElementException or IndexOutOfBoundsException. Both are unchecked, so the
 * compiler will not remind callers to handle them, unlike the token exceptions.
 */
public interface DocumentQueueElementAccess {

    /**
     * Get specific document inserted in Queue.
     * @param docIndex index of document in queue to be obtained
     * @return document instance
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     * @throws IndexOutOfBoundsException if the index is out of range
     */
    TokenDocument getDocument(int docIndex) throws IOException, UnpluggedTokenException, TokenException, IndexOutOfBoundsException;

    /**
     * Get first document inserted in Queue (i.e. the oldest one).
     * @return document instance
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     * @throws NoSuchElementException if queue is empty
     */
    TokenDocument getFirstDocument() throws IOException, UnpluggedTokenException, TokenException, NoSuchElementException;

    /**
     * Get last document inserted in Queue.
     * @return document instance
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     * @throws NoSuchElementException if queue is empty
     */
    TokenDocument getLastDocument() throws IOException, UnpluggedTokenException, TokenException, NoSuchElementException;

}
