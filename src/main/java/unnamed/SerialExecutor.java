/*
 * Runs submitted tasks one at a time on a wrapped executor: execute queues each task wrapped in a
 * SerialTask and starts the queue only when nothing is active, and scheduleNext hands the next one
 * over.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialExecutor implements Executor {
    public final ArrayDeque<Runnable> tasks;
    public final Executor executor;
    public Runnable active;

    public SerialExecutor(Executor executor) {
        this.tasks = new ArrayDeque<>();
        this.executor = executor;
    }

    public final synchronized void scheduleNext() {
        Runnable r = this.tasks.poll();
        // An empty poll sets active to null, so the next execute call restarts the queue.
        this.active = r;
        if (r != null) {
            this.executor.execute(r);
        }
    }

    @Override
    public final synchronized void execute(Runnable runnable) {
        this.tasks.offer(new SerialTask(this, runnable, 15, false));
        if (this.active == null) {
            scheduleNext();
        }
    }
}
