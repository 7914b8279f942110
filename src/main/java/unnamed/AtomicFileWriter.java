/*
 * Writes a download into a uniquely named temp file next to the destination, then checks its size,
 * syncs it and renames it over the destination. writeAt and truncate2 borrow the open
 * RandomAccessFile through acquireWriter and releaseWriter, which count active writes under the
 * lock. finish refuses to run while that count is above zero, and it detaches the writer first.
 * close detaches the writer and deletes the temp file unless finish already succeeded. When
 * android.system.Os is usable, pwrite, ftruncate, fsync and rename are called directly, with
 * FileChannel and File.renameTo as fallbacks.
 */
package unnamed;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;

import kotlin.text.StringsKt;

/*
 * Writes into an exclusive temp file next to the destination and moves it
 * into place once finished.
 */
public final class AtomicFileWriter {
    /**
     * Set once at class load and used throughout to choose between android.system.Os calls and the
     * java.nio fallbacks.
     */
    public static final boolean fsyncAvailable;
    public final Object lock;
    /**
     * Number of writes between acquire and release; it never drops below zero.
     */
    public int activeWrites;
    /**
     * True once close has run or finish has succeeded; close reads it to avoid deleting after
     * finalizing.
     */
    public boolean closed;
    public RandomAccessFile writer;
    public final File tempFile;

    static {
        boolean z = false;
        try {
            // Any failure to read the constant, such as the class being absent, leaves the flag
            // false.
            if (OsConstants.EINTR > 0) {
                z = true;
            }
        } catch (Throwable e) {
        }
        fsyncAvailable = z;
    }

    public final RandomAccessFile acquireWriter() throws DownloadError {
        RandomAccessFile current;
        synchronized (lock) {
            current = writer;
            if (current == null) {
                throw new DownloadError("File I/O error: File writer is closed");
            }
            // Every successful acquire must be paired with releaseWriter, as the finally blocks
            // below do.
            activeWrites++;
        }
        return current;
    }

    public final void close() {
        RandomAccessFile writerToClose;
        boolean wasClosed;

        synchronized (lock) {
            writerToClose = writer;
            // This is captured before closed is set, so a second close, or a close after finish,
            // skips the delete.
            wasClosed = closed;
            writer = null;
            closed = true;
        }

        // Close the writer if it was still open
        if (writerToClose != null ) {
            try {
                writerToClose.close();
            } catch (Exception e) {
            }
        }

        // Delete temp file only if not already finalized
        if (!wasClosed) {
            deleteTempFile();
        }
    }

    public final void deleteTempFile() {
        File file = tempFile;
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the written length after checking that it equals finalSize. For example, 1000 bytes
     * against an expected 1024 closes the writer, deletes the temp file and throws. finalSize is
     * unboxed, so it must not be null.
     */
    public final long finish(Long finalSize, File dest) throws DownloadFailure {
        RandomAccessFile writerToClose;

        synchronized (lock) {
            writerToClose = writer;
            if (writerToClose == null) {
                throw new DownloadError("File I/O error: Writer already closed");
            }
            int active = activeWrites;
            if (active != 0) {
                throw new DownloadError("File I/O error: Cannot finalize while " + active + " writes are active");
            }
            // Clearing the writer while still holding the lock makes later acquireWriter calls
            // fail, so no write can start between the count check and the sync.
            writer = null;
        }

        try {
            long actualSize = writerToClose.length();
            if (actualSize != finalSize.longValue()) {
                try {
                    writerToClose.close();
                } catch (Exception e) {
                }
                deleteTempFile();
                throw new DownloadError("File I/O error: Final size mismatch: expected " + finalSize + ", actual " + actualSize);
            }

            // Sync to disk
            if (fsyncAvailable) {
                // fsync is retried on EINTR; EINVAL, which POSIX returns for files that cannot be
                // synced, ends the loop without an error, and any other errno fails.
                while (true) {
                    try {
                        Os.fsync(writerToClose.getFD());
                        break;
                    } catch (ErrnoException e) {
                        if (e.errno != OsConstants.EINTR) {
                            if (e.errno != OsConstants.EINVAL) {
                                throw new IOException("fsync failed: " + e.getMessage(), e);
                            }
                            break;
                        }
                    }
                }
            } else {
                writerToClose.getChannel().force(true);
            }

            writerToClose.close();

            // Move temp file to destination
            if (fsyncAvailable) {
                try {
                    String tempPath = tempFile.getPath();
                    String destPath = dest.getPath();
                    // A failed rename falls back to moveTo and passes the errno message along, so
                    // the message appears in the error if that move also fails.
                    Os.rename(tempPath, destPath);
                } catch (ErrnoException e) {
                    String stringOrNull = e.getMessage();
                    moveTo(dest, stringOrNull);
                }
            } else {
                moveTo(dest, null);
            }

            // Once finalized, a later close skips deleting the temp file.
            synchronized (lock) {
                closed = true;
            }
            return actualSize;
        } catch (DownloadFailure e) {
            try {
                writerToClose.close();
            } catch (Exception e2) {
            }
            deleteTempFile();
            throw e;
        } catch (Exception e) {
            try {
                writerToClose.close();
            } catch (Exception e2) {
            }
            deleteTempFile();
            throw new DownloadError("File I/O error: Finalize failed: " + e.getMessage());
        }
    }

    /**
     * Deletes an existing destination, then renames the temp file onto it; either failure deletes
     * the temp file and throws. The second exists check counts a destination that vanished after a
     * failed delete as success.
     */
    public final void moveTo(File dest, String errnoMessage) throws DownloadError {
        if (dest.exists() && !dest.delete() && dest.exists()) {
            deleteTempFile();
            throw new DownloadError("Failed to replace existing file: " + dest.getPath(), 0);
        } else if (!tempFile.renameTo(dest)) {
            deleteTempFile();
            // A null or blank errno message adds nothing; any other message is appended in
            // parentheses.
            String detail = errnoMessage != null && !StringsKt.isBlank(errnoMessage) ? " (" + errnoMessage + ")" : "";
            throw new DownloadError("Failed to move temp file to " + dest.getPath() + detail, 0);
        }
    }

    public final void releaseWriter() {
        synchronized (lock) {
            int n = activeWrites - 1;
            // Clamped at zero, so an extra release cannot make the count negative.
            activeWrites = n < 0 ? 0 : n;
        }
    }

    /**
     * Cuts the file to offset bytes. The offset must lie within 0 to currentSize, so 10 with a
     * size of 5 throws, and an offset of 0 empties the file.
     */
    public final void truncate2(long offset, long currentSize) throws DownloadError {
        if (offset < 0 || offset > currentSize) {
            throw new DownloadError(currentSize, offset);
        }
        RandomAccessFile writerRef = acquireWriter();

        try {
            if (fsyncAvailable) {
                while (true) {
                    try {
                        Os.ftruncate(writerRef.getFD(), offset);
                        return;
                    } catch (ErrnoException e) {
                        if (e.errno == OsConstants.EINTR) {
                            // interrupted; retry
                        } else {
                            throw new DownloadError("ftruncate(" + offset + ") failed: " + e.getMessage(), 0);
                        }
                    }
                }
            }

            writerRef.getChannel().truncate(offset);
        } catch (IOException e2) {
            throw new DownloadError("truncate(" + offset + ") failed: " + e2.getMessage(), 0);
        } finally {
            this.releaseWriter();
        }
    }

    /**
     * Writes length bytes from buffer, starting at index offset2, into the file at offset, and
     * loops on short writes. For example, if pwrite returns 60 of 100 bytes, the next call writes
     * the remaining 40 at offset plus 60. A length of zero or less returns before acquiring the
     * writer.
     */
    public final void writeAt(long offset, byte[] buffer, int offset2, int length) throws DownloadError {
        if (offset < 0) {
            throw new DownloadError("File I/O error: Negative file write offset: " + offset);
        }
        if (length <= 0) {
            return;
        }

        RandomAccessFile writerRef = acquireWriter();

        try {
            if (fsyncAvailable) {
                int written = 0;
                long writeOffset = offset;

                while (written < length) {
                    try {
                        int n = Os.pwrite(writerRef.getFD(), buffer, offset2 + written, length - written, writeOffset);

                        // A zero return would loop forever, so it is treated as an error.
                        if (n <= 0) {
                            throw new DownloadError("File I/O error: pwrite returned " + n + " bytes at offset " + writeOffset);
                        }
                        written += n;
                        writeOffset += n;
                    } catch (ErrnoException e) {
                        // interrupted writes are retried
                        if (e.errno != OsConstants.EINTR) {
                            throw new DownloadError("File I/O error: pwrite failed at offset " + writeOffset + ": " + e.getMessage());
                        }
                    }
                }
            } else {
                // Fallback when android.system.Os is unavailable
                FileChannel channel = writerRef.getChannel();
                ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset2, length);
                long writePos = offset;
                while (byteBuffer.hasRemaining()) {
                    int w = channel.write(byteBuffer, writePos);
                    if (w <= 0) throw new DownloadError("File I/O error: FileChannel.write returned " + w + " at offset " + writePos);
                    writePos += w;
                }
            }
        } catch (IOException e2) {
            throw new DownloadError("File I/O error: Offset write failed at " + offset + ": " + e2.getMessage());
        } finally {
            releaseWriter();
        }
    }

    /**
     * Creates the parent directory if needed, then makes up to eight attempts at an exclusive temp
     * file whose name holds the destination name and 12 hex characters from a random UUID. An
     * empty name falls back to download.
     */
    public AtomicFileWriter(File dest) throws DownloadError {
        lock = new Object();
        File parent = dest.getParentFile();
        if (parent == null) {
            throw new DownloadError("File I/O error: Destination has no parent directory: " + dest.getPath());
        }
        // The last exists check accepts a directory that appeared after mkdirs failed.
        if (!parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new DownloadError("File I/O error: Failed to create directory: " + parent.getPath());
        }

        String destName = dest.getName();
        if (destName.length() == 0) {
            destName = "download";
        }

        Throwable pendingError = null;
        File tmp = null;
        RandomAccessFile writer = null;

        // create temp file
        for (int attempt = 0; attempt < 8; attempt++) {
            String suffix = UUID.randomUUID().toString().replace("-", "");
            String tmpName = ".laneshunt-" + destName + ".part." + suffix.substring(0, 12);
            File candidate = new File(parent, tmpName);

            try {
                // createNewFile returns false when the name is taken, so the loop tries another
                // suffix; an IOException is kept as the reported cause.
                if (candidate.createNewFile()) {
                    writer = new RandomAccessFile(candidate, "rw");
                    tmp = candidate;
                    break;
                }
            } catch (IOException e) {
                pendingError = e;
            }
        }

        if (tmp != null && writer != null) {
            tempFile = tmp;
            this.writer = writer;
            return;
        }

        String path = dest.getPath();
        String cause;
        if (pendingError != null) {
            String msg = pendingError.getMessage();
            // When no exception was recorded, all eight names already existed, so the cause reads
            // exists.
            cause = msg != null ? msg : "exists";
        } else {
            cause = "exists";
        }
        throw new DownloadError("File I/O error: Failed to create exclusive temp file near " + path + ": " + cause);
    }
}
