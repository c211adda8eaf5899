package by.peltelin.fiscal.hidapi.token;

/**
 * Immutable snapshot of queue usage. The constructor checks no ranges and no relation between the
 * three counts.
 */
public class QueueSizeInfo {
    private final int occupiedBlocksCount;
    private final int maxBlocksCount;
    private final int documentsCount;

    /**
     * Arguments are occupied blocks, maximum blocks and document count, in that order. All three
     * are ints, so swapping two of them compiles without error.
     */
    public QueueSizeInfo(int occupiedBlocksCount, int maxBlocksCount, int documentsCount) {
        this.occupiedBlocksCount = occupiedBlocksCount;
        this.maxBlocksCount = maxBlocksCount;
        this.documentsCount = documentsCount;
    }

    /**
     * Number of occupied blocks.
     *
     * @return number of blocks
     */
    public int getOccupiedBlocksCount() {
        return occupiedBlocksCount;
    }

    /**
     * Maximum possible blocks amount to occupy.
     *
     * @return number of blocks
     */
    public int getMaxBlocksCount() {
        return maxBlocksCount;
    }

    /**
     * Amount of queue's documents.
     *
     * @return number of documents.
     */
    public int getDocumentsCount() {
        return documentsCount;
    }
}
