/*
 * Tests a stream producer that copies an input into pooled buffers, and a task that copies or
 * moves files. The producer gets an Executor that only queues Runnables, so the test chooses when
 * work runs and can cancel a request in between. Listener stages and consumer callbacks go into
 * one events list, so the final assertion checks their combined order. Relocation cases run on a
 * JUnit temporary folder.
 */
package unnamed

import expo.modules.filesystem.FileSystemFile
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.RelocationOptions
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagePipelineFilesTest {
  /** Reads the request's local file into a pooled buffer. */
  class LocalFileProducer(executor: java.util.concurrent.Executor, factory: BufferFactory) : BaseStreamProducer(executor, factory) {
    /**
     * The file's length is passed as the expected size, to read the request's file into one pooled
     * buffer.
     */
    override fun createResult(context: ImageRequestInfo): EncodedResult =
      readToPooledBuffer(FileInputStream(context.sourceFile), context.sourceFile.length().toInt())

    override fun getProducerName() = "LocalFileFetchProducer"
  }

  @get:Rule
  val tmp = TemporaryFolder()

  @Test
  fun streamsIntoPooledBuffers() {
    // Ten thousand bytes is larger than both pool sizes, 1024 and 4096.
    val bytes = ByteArray(10_000) { (it * 31).toByte() }
    val queued = ArrayList<Runnable>()
    val producer = LocalFileProducer(queued::add, BufferFactory(BufferPool(intArrayOf(1024, 4096)), StreamCopier()))
    // Copies only the first size bytes, because a pooled buffer can be longer than the data
    // written to it.
    fun EncodedResult.bytes() = ref.get().let { it.bytes.copyOf(it.size) }
    // A size hint of 0 and an exact hint must both give back the same bytes.
    assertArrayEquals(bytes, producer.readToPooledBuffer(ByteArrayInputStream(bytes), 0).bytes())
    assertArrayEquals(bytes, producer.readToPooledBuffer(ByteArrayInputStream(bytes), 10_000).bytes())
    var closed = false
    val failing = object : InputStream() {
      override fun read(): Int = throw IOException("broken")
      override fun close() { closed = true }
    }
    // The stream must be closed even when read throws.
    assertThrows(IOException::class.java) { producer.readToPooledBuffer(failing, 0) }
    assertTrue(closed)

    val events = ArrayList<String>()
    var received: EncodedResult? = null
    val consumer = object : ResultConsumer {
      override fun onNewResult(result: EncodedResult) { received = result }
      override fun onFailure(error: Throwable) { events += "failed" }
      override fun onCancellation() { events += "cancelled" }
    }
    fun context(file: File) = RequestContext(ImageRequestInfo(file)) { _, stage -> events += stage }
    val served = context(tmp.newFile().apply { writeBytes(bytes) })
    producer.produce(consumer, served)
    // The origin is "local" as soon as produce returns, before the queued work has run.
    assertEquals("local", served.origin)
    queued.removeAt(0).run()
    assertArrayEquals(bytes, received!!.bytes())
    // The temporary folder's root directory is the source, and the request is cancelled before its
    // queued work runs.
    val cancelled = context(tmp.root)
    producer.produce(consumer, cancelled)
    cancelled.cancel()
    queued.removeAt(0).run()
    // The list expects start and success from the served request, then the listener's
    // "cancellation" stage and the consumer's onCancellation for the cancelled one, with no
    // failure.
    assertEquals(listOf("start", "success", "cancellation", "cancelled"), events)
  }

  @Test
  fun copiesAndMovesFiles() = runBlocking<Unit> {
    val source = tmp.newFile("a.txt").apply { writeText("one") }
    val copy = FileSystemPath(File(tmp.root, "b.txt"))
    // A first argument of 0 copies and leaves the source in place; 1 moves it.
    RelocateTask(0, FileSystemFile(source), copy, null).run()
    assertEquals("one", copy.file.readText())
    assertTrue(source.exists())
    val moved = FileSystemPath(File(tmp.root, "c.txt"))
    RelocateTask(1, FileSystemFile(source), moved, null).run()
    assertEquals("one", moved.file.readText())
    assertFalse(source.exists())
    val other = FileSystemFile(tmp.newFile("d.txt").apply { writeText("two") })
    // Moving onto an existing file without options must throw FileAlreadyExistsException and keep
    // the source file. With overwrite set, the move replaces the target.
    assertThrows(FileAlreadyExistsException::class.java) { runBlocking { RelocateTask(1, other, copy, null).run() } }
    assertTrue(other.file.exists())
    RelocateTask(1, other, copy, RelocationOptions().apply { overwrite = true }).run()
    assertEquals("two", copy.file.readText())
  }
}
