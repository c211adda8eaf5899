package by.peltelin.softwarecashdesk.fiscaltoken;

import java.io.IOException;

/**
 * Memory housekeeping. cleanUnusedBlocks reclaims freed blocks and returns how many it cleaned.
 * getBlocksMemoryUsage reports occupied, maximum and document counts.
 */
public interface TokenMemory {
    /**
     * Clean all unused freed blocks in device memory
     * @return number of cleaned blocks
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    int cleanUnusedBlocks() throws IOException, UnpluggedTokenException, TokenException;

    /**
     * Gets detailed info about device memory occupied blocks
     * @return device blocks memory usage instance
     * @throws IOException from token driver, could be log or ignored
     * @throws UnpluggedTokenException when token is unplugged
     * @throws TokenException if something unusual happens with the token
     */
    BlocksMemoryUsage getBlocksMemoryUsage() throws IOException, UnpluggedTokenException, TokenException;
}
