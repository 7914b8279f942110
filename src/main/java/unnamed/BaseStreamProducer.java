/*
 * Serves encoded data from a local source by running a fetch task on an executor and copying input
 * streams into pooled buffers. produce marks the context's origin as a local fetch, builds a
 * FetchTask around this producer, the consumer, the listener and the context, registers it on the
 * context through a CallbackAdapter, then hands it to the executor. Subclasses supply createResult
 * and getProducerName and can use readToPooledBuffer to turn a stream into an EncodedResult.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

/** Creates a {@link EncodedResult} using a {@link InputStream}. */
public abstract class BaseStreamProducer implements ResultProducer {
  /**
   * Supplies the buffer pool and stream copier used by readToPooledBuffer.
   */
  public final BufferFactory pooledFactory;
  /**
   * Runs each FetchTask created by produce.
   */
  public final Executor executor;

  public BaseStreamProducer(Executor executor, BufferFactory pooledFactory) {
    this.executor = executor;
    this.pooledFactory = pooledFactory;
  }

  /**
   * Creates an {@link EncodedResult} from the context.
   *
   * @param context a context to create the result from
   * @return an {@link EncodedResult}
   */
  public abstract EncodedResult createResult(ImageRequestInfo context) throws IOException;

  public abstract String getProducerName();

  @Override
  public final void produce(ResultConsumer consumer, RequestContext context) {
    StageListener listener = context.listener;
    ImageRequestInfo request = context.request;
    context.setOrigin("local", "fetch");
    FetchTask task =
        new FetchTask(
            this, consumer, listener, context, getProducerName(), request, listener, context);
    // Registering before execute attaches the task to the context before it can start running.
    context.addCallbacks(new CallbackAdapter(3, task));
    this.executor.execute(task);
  }

  public final EncodedResult readToPooledBuffer(InputStream inputStream, int size) throws IOException {
    ResourceRef ref = null;
    BufferFactory pooledFactory = this.pooledFactory;
    EncodedResult result;
    try {
      // A size of zero or less means the length is unknown, so the output starts at the pool's
      // first bucket size; otherwise it starts at the given size.
      if (size <= 0) {
        pooledFactory.getClass();
        inputStream.getClass();
        BufferPool pool = pooledFactory.pool;
        PooledOutput output = new PooledOutput(pool, pool.bucketSizes[0]);
        PooledBuffer buffer;
        try {
          pooledFactory.copier.copy(inputStream, output);
          buffer = output.toBuffer();
        } finally {
          output.close();
        }
        ref = ResourceRef.of(buffer);
      } else {
        pooledFactory.getClass();
        inputStream.getClass();
        PooledOutput output = new PooledOutput(pooledFactory.pool, size);
        PooledBuffer buffer;
        try {
          pooledFactory.copier.copy(inputStream, output);
          buffer = output.toBuffer();
        } finally {
          output.close();
        }
        ref = ResourceRef.of(buffer);
      }
      result = new EncodedResult(ref);
    } catch (Throwable e) {
      // On any failure the stream is closed quietly and any reference already made is closed
      // before the error is rethrown.
      StreamCloser.closeQuietly(inputStream);
      ResourceRef.closeSafely(ref);
      throw e;
    }
    StreamCloser.closeQuietly(inputStream);
    // On success the stream is closed, and this method's own reference is closed once the result
    // has been built from it.
    ref.close();
    return result;
  }
}
