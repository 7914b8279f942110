/*
 * Robolectric host: libcore's positional write, fsync, ftruncate and rename are native calls that
 * the host leaves as no-ops; done here through java.nio on the same descriptors and paths.
 */
package unnamed

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class HostLinuxShadow : ShadowLinux() {
    @Implementation
    fun pwrite(fd: FileDescriptor, bytes: ByteArray, byteOffset: Int, byteCount: Int, offset: Long) =
        FileOutputStream(fd).channel.write(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset)

    @Implementation
    fun fsync(fd: FileDescriptor) = fd.sync()

    @Implementation
    fun ftruncate(fd: FileDescriptor, length: Long) {
        val channel = FileOutputStream(fd).channel
        if (length < channel.size()) channel.truncate(length) else if (length > channel.size()) channel.write(ByteBuffer.allocate(1), length - 1)
    }

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
