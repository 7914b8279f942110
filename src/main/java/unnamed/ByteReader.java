/*
 * Reads bytes into a buffer range and declares several checked failure types.
 */
package unnamed;

public interface ByteReader {
    int read(byte[] buffer, int offset, int length)
            throws ReadException, SourceException, StreamException, TransferException, InputException,
                    ChannelException;
}
