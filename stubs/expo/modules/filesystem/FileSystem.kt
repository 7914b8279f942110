// Stand-in for Expo's file-system module (file objects and their copy/move options).
package expo.modules.filesystem

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.File

open class FileSystemPath(val file: File)

class FileSystemFile(file: File) : FileSystemPath(file) {
  /** Copies to the destination; an existing destination is refused unless overwrite is set. */
  fun copy(to: FileSystemPath, options: RelocationOptions) {
    file.copyTo(to.file, options.overwrite)
  }

  /** Moves to the destination: a copy under the same rule, then the source is deleted. */
  fun move(to: FileSystemPath, options: RelocationOptions) {
    copy(to, options)
    file.delete()
  }
}

class RelocationOptions : Record {
  @Field
  var overwrite: Boolean = false
}
