/*
 * Lazily creates one process-wide executor with a single worker thread, so submitted tasks run one
 * at a time in the order they were submitted. execute refuses work with IllegalStateException
 * while the closed flag is set.
 */
package com.obvenex;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SingleThreadExecutorHolder {
    public static volatile SingleThreadExecutorHolder instance;
    public final ExecutorService executor;
    public final AtomicBoolean closed;
    public SingleThreadExecutorHolder() {
        this.closed = new AtomicBoolean(false);
        this.executor = Executors.newSingleThreadExecutor();
    }
    public static SingleThreadExecutorHolder getInstance() {
        // Double-checked locking: the volatile field ensures other threads see a fully constructed
        // holder, and the second check stops two racing callers from each creating one.
        if (instance == null) {
            synchronized (SingleThreadExecutorHolder.class) {
                if (instance == null) {
                    instance = new SingleThreadExecutorHolder();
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
