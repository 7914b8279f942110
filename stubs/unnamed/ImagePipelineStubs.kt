// Stand-in for the image pipeline's producer/consumer plumbing, pooled byte buffers and shared references.
package unnamed

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

interface ResultProducer {
  fun produce(consumer: ResultConsumer, context: RequestContext)
}

interface ResultConsumer {
  fun onNewResult(result: EncodedResult)
  fun onFailure(error: Throwable)
  fun onCancellation()
}

fun interface StageListener {
  fun onStage(producer: String, stage: String)
}

class ImageRequestInfo(val sourceFile: File)

class RequestContext(@JvmField val request: ImageRequestInfo, @JvmField val listener: StageListener) {
  var origin: String? = null
  private val callbacks = ArrayList<CallbackAdapter>()
  private var cancelled = false

  /**
   * The sub-origin is ignored. Fresco's BaseProducerContext stores it in its extras next to the
   * origin.
   */
  fun setOrigin(origin: String, subOrigin: String) {
    this.origin = origin
  }

  fun addCallbacks(callback: CallbackAdapter) {
    val now = synchronized(this) { callbacks.add(callback); cancelled }
    if (now) callback.onCancellationRequested()
  }

  fun cancel() {
    val list = synchronized(this) { cancelled = true; callbacks.toList() }
    list.forEach { it.onCancellationRequested() }
  }
}

/** Context callbacks chosen by kind; kind 3 cancels a fetch task. */
class CallbackAdapter(val kind: Int, val target: Any) {
  fun onCancellationRequested() {
    if (kind == 3) (target as FetchTask).cancel()
  }
}

/** Runs the producer's createResult once, reporting the outcome to the consumer and the listener. */
class FetchTask(
  private val producer: BaseStreamProducer,
  private val consumer: ResultConsumer,
  private val listener: StageListener,
  context: RequestContext,
  private val name: String,
  private val request: ImageRequestInfo,
  capturedListener: StageListener,
  capturedContext: RequestContext,
) : Runnable {
  // 0 created, 1 running, 2 finished, 3 cancelled
  private val state = AtomicInteger(0)

  override fun run() {
    if (!state.compareAndSet(0, 1)) return
    listener.onStage(name, "start")
    val result = try {
      producer.createResult(request)
    } catch (e: Exception) {
      state.set(2)
      listener.onStage(name, "failure")
      consumer.onFailure(e)
      return
    }
    if (!state.compareAndSet(1, 2)) return result.close()
    listener.onStage(name, "success")
    consumer.onNewResult(result)
  }

  fun cancel() {
    if (!state.compareAndSet(0, 3)) return
    listener.onStage(name, "cancellation")
    consumer.onCancellation()
  }
}

class BufferFactory(@JvmField val pool: BufferPool, @JvmField val copier: StreamCopier)

/** Reuses byte arrays by bucket size. */
class BufferPool(@JvmField val bucketSizes: IntArray) {
  private val free = HashMap<Int, ArrayDeque<ByteArray>>()

  fun get(size: Int): ByteArray {
    val capacity = bucketSizes.firstOrNull { it >= size } ?: size
    return synchronized(free) { free[capacity]?.removeLastOrNull() } ?: ByteArray(capacity)
  }

  fun release(bytes: ByteArray) {
    // Every released array is kept, with no cap on the free lists, even when its size matches no
    // bucket. Fresco's pools free arrays of unknown size, limit what they keep and trim under
    // memory pressure.
    synchronized(free) { free.getOrPut(bytes.size) { ArrayDeque() }.add(bytes) }
  }
}

/** Growable output stream over pooled arrays; toBuffer hands the written bytes over to a PooledBuffer. */
class PooledOutput(private val pool: BufferPool, initialCapacity: Int) : OutputStream() {
  private var buf: ByteArray? = pool.get(initialCapacity)
  private var count = 0

  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  override fun write(b: ByteArray, off: Int, len: Int) {
    var current = buf ?: throw IOException("closed")
    if (count + len > current.size) {
      val grown = pool.get(maxOf(count + len, current.size * 2))
      current.copyInto(grown, 0, 0, count)
      pool.release(current)
      current = grown
      buf = grown
    }
    b.copyInto(current, count, off, off + len)
    count += len
  }

  fun toBuffer(): PooledBuffer {
    val bytes = buf ?: throw IOException("closed")
    buf = null
    return PooledBuffer(pool, bytes, count)
  }

  override fun close() {
    buf?.let(pool::release)
    buf = null
  }
}

class PooledBuffer(private val pool: BufferPool, @JvmField val bytes: ByteArray, @JvmField val size: Int) : Closeable {
  private val closed = AtomicBoolean()

  override fun close() {
    if (closed.compareAndSet(false, true)) pool.release(bytes)
  }
}

class StreamCopier {
  fun copy(input: InputStream, output: OutputStream): Long = input.copyTo(output)
}

/** Shared reference: every clone must be closed; the value is closed with the last one. */
class ResourceRef<T : Closeable> private constructor(private val value: T, private val count: AtomicInteger) : Closeable {
  private val closed = AtomicBoolean()

  fun get(): T = value

  fun clone(): ResourceRef<T> {
    check(!closed.get()) { "reference closed" }
    count.incrementAndGet()
    return ResourceRef(value, count)
  }

  override fun close() {
    if (closed.compareAndSet(false, true) && count.decrementAndGet() == 0) value.close()
  }

  companion object {
    @JvmStatic
    fun <T : Closeable> of(value: T) = ResourceRef(value, AtomicInteger(1))

    @JvmStatic
    fun closeSafely(ref: ResourceRef<*>?) {
      ref?.close()
    }
  }
}

/** Encoded image bytes; holds its own clone of the buffer reference. */
class EncodedResult(ref: ResourceRef<PooledBuffer>) : Closeable {
  @JvmField
  val ref = ref.clone()

  override fun close() = ref.close()
}

object StreamCloser {
  @JvmStatic
  fun closeQuietly(stream: InputStream?) {
    try {
      stream?.close()
    } catch (_: IOException) {
    }
  }
}
