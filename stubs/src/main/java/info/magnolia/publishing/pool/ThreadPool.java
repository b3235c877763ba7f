package info.magnolia.publishing.pool;

import java.util.concurrent.*;

/** Stand-in for publishing-core's pool of daemon threads. */
public class ThreadPool {

    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    });

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
