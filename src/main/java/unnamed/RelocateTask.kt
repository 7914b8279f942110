/*
 * Relocates a file to a path with the given options, defaulting to a fresh RelocationOptions: kind
 * 0 calls d0, any other kind calls i0.
 */
package unnamed

import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.RelocationOptions

class RelocateTask(private val kind: Int, private val file: FileSystemFile, private val path: FileSystemPath, private val options: RelocationOptions?) {
    suspend fun run() {
        val opts = options ?: RelocationOptions()
        if (kind == 0) {
            file.d0(path, opts)
        } else {
            file.i0(path, opts)
        }
    }
}
