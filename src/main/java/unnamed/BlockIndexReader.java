/*
 * Reads five-byte block addresses from an index stored in a file channel, where each index block
 * holds 128 entries of five bytes. A whole index block is read on first use and kept in an LRU
 * cache keyed by the tile matrix info and the index block number. Later lookups in the same index
 * block are then served from memory. clearCache drops every cached block, so the next lookups read
 * from the channel again.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;

public class BlockIndexReader {

    private static final int INDEX_BLOCK_COUNT_SIZE = 128;
    private static final int BLOCK_ADR_SIZE = 5;
    /**
     * One index block is 128 × 5 = 640 bytes.
     */
    private static final int INDEX_BLOCK_SIZE = INDEX_BLOCK_COUNT_SIZE * BLOCK_ADR_SIZE;

    public final FileChannel channel;
    public final Map<IndexCacheKey, byte[]> cache;

    public BlockIndexReader(FileChannel channel, int cacheSize) {
        this.channel = channel;
        this.cache = new BaseLruCache<IndexCacheKey, byte[]>(cacheSize);
    }

    public long readBlockValue(TileMatrixInfo tmi, long blockNumber) throws IOException {

        if (blockNumber >= tmi.count)
            throw new IOException("invalid block number: " + blockNumber);

        // Calculate Index Block offset
        long indexBlockNumber = blockNumber / INDEX_BLOCK_COUNT_SIZE;
        IndexCacheKey key = new IndexCacheKey(tmi, indexBlockNumber);
        byte[] indexBlock = cache.get(key);
        if (indexBlock == null) {
            long indexBlockOffset = tmi.baseOffset + indexBlockNumber * INDEX_BLOCK_SIZE;

            // The last index block can be shorter than 640 bytes, so the read is clamped to the
            // bytes left before tmi.size.
            int indexBlockSize = Math.min(INDEX_BLOCK_SIZE, (int) (tmi.size - indexBlockOffset));
            indexBlock = new byte[indexBlockSize];

            ByteBuffer buffer = ByteBuffer.wrap(indexBlock, 0, indexBlockSize);

            // Positioning and reading are two calls on a shared channel, so they are locked
            // together; otherwise another thread could move the position between them.
            synchronized (channel) {
                // Read Block
                channel.position(indexBlockOffset);
                int bytesRead = channel.read(buffer);
                if (bytesRead != indexBlockSize) {
                    throw new IOException("could not read index block with size: " + indexBlockSize);
                }
            }
            cache.put(key, indexBlock);
        }

        // For example, block 300 lies in index block 2 at entry 44, which starts at byte 220 of
        // that block.
        int blockAddressOffset = (int) ((blockNumber % INDEX_BLOCK_COUNT_SIZE) * BLOCK_ADR_SIZE);
        return ByteReader.readFiveBytesLong(indexBlock, blockAddressOffset);
    }

    public void clearCache() {
        cache.clear();
    }
}
