/*
 * Reports token memory use as occupied blocks, maximum blocks and number of stored documents.
 */
package by.peltelin.softwarecashdesk.fiscaltoken;

public interface BlocksMemoryUsage {
    int getOccupiedBlocksCount();

    int getDocumentsCount();

    int getMaxBlocksCount();
}
