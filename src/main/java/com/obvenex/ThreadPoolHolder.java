/*
 * Lazily creates one process-wide fixed pool of 10 threads, where DownloadTask runs. Up to 10
 * tasks run at once; the pool's unbounded queue holds any further ones. execute refuses work with
 * IllegalStateException while closed is set.
 */
package com.obvenex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ThreadPoolHolder {
    public static volatile ThreadPoolHolder instance;
    public final ExecutorService executor;
    public final AtomicBoolean closed;
    public ThreadPoolHolder() {
        this.closed = new AtomicBoolean(false);
        this.executor = Executors.newFixedThreadPool(10);
    }
    /**
     * Double-checked locking on the class monitor, with the volatile field ensuring a fully built
     * instance is seen.
     */
    public static ThreadPoolHolder getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolHolder.class) {
                if (instance == null) {
                    instance = new ThreadPoolHolder();
                }
            }
        }
        return instance;
    }
    public void execute(Runnable runnable) {
        if (closed.get()) {
            throw new IllegalStateException("线程池已关闭");
        }
        executor.execute(runnable);
    }
}
