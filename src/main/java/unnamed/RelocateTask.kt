/*
 * Relocates a file to a path with the given options, defaulting to a fresh RelocationOptions: kind
 * 0 copies, any other kind moves.
 */
package unnamed

import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.RelocationOptions

class RelocateTask(private val kind: Int, private val file: FileSystemFile, private val path: FileSystemPath, private val options: RelocationOptions?) {
    suspend fun run() {
        val opts = options ?: RelocationOptions()
        if (kind == 0) {
            file.copy(path, opts)
        } else {
            file.move(path, opts)
        }
    }
}
