/*
 * Immutable value object that reports block usage: occupied blocks, the maximum block count and
 * the number of documents. The constructor stores the three counts as given, with no range or
 * consistency checks.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.impl;

import by.peltelin.softwarecashdesk.fiscaltoken.BlocksMemoryUsage;

final class DefaultBlocksMemoryUsage implements BlocksMemoryUsage {

    private final int occupiedBlocksCount;
    private final int maxBlocksCount;
    private final int documentsCount;

    public DefaultBlocksMemoryUsage(int occupiedBlocksCount, int maxBlocksCount, int documentsCount) {

        this.occupiedBlocksCount = occupiedBlocksCount;
        this.maxBlocksCount = maxBlocksCount;
        this.documentsCount = documentsCount;
    }

    @Override
    public int getOccupiedBlocksCount() {
        return occupiedBlocksCount;
    }

    @Override
    public int getMaxBlocksCount() {
        return maxBlocksCount;
    }

    @Override
    public int getDocumentsCount() {
        return documentsCount;
    }
}
