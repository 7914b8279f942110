/*
 * Holds one chunk of data: its sequence number, a completion flag and the payload bytes.
 */
package unnamed;

public final class ChunkPayload {
    public final int sequence;
    public final boolean complete;
    public final byte[] payload;

    public ChunkPayload(int chunkNo, boolean complete, byte[] payload) {
        this.sequence = chunkNo;
        this.payload = payload;
        this.complete = complete;
    }
}
