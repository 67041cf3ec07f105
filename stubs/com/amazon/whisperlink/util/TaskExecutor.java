// Stand-in for the platform's task executor: runs tasks on the executor it is initialized with.
package com.amazon.whisperlink.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final String TAG = "TaskExecutor";

    private final String name;

    private ExecutorService executor;

    private boolean notifyOnReject;

    public TaskExecutor(String name) {
        this.name = name;
    }

    /**
     * The task timeout is not enforced by this stand-in.
     */
    public synchronized void initialize(int timeout, ExecutorService executor,
            boolean notifyOnReject) {
        this.executor = executor;
        this.notifyOnReject = notifyOnReject;
    }

    public synchronized void initialize(ExecutorService executor, boolean notifyOnReject) {
        initialize(0, executor, notifyOnReject);
    }

    /**
     * A task the executor rejects is dropped, or thrown back when notifyOnReject was set.
     */
    public void execute(Runnable task) {
        ExecutorService current;
        boolean rethrow;
        synchronized (this) {
            current = executor;
            rethrow = notifyOnReject;
        }
        if (current == null) {
            throw new IllegalStateException(name + " is not initialized");
        }
        try {
            current.execute(task);
        } catch (RejectedExecutionException e) {
            Log.warning(TAG, name + ": task rejected: " + task);
            if (rethrow) {
                throw e;
            }
        }
    }

    /**
     * Lets running tasks finish for timeoutBeforeForce ms, then interrupts them and waits for the
     * rest of totalTimeout.
     */
    public void shutDown(long timeoutBeforeForce, long totalTimeout) {
        ExecutorService current;
        synchronized (this) {
            current = executor;
        }
        if (current == null) {
            return;
        }
        current.shutdown();
        try {
            if (!current.awaitTermination(timeoutBeforeForce, TimeUnit.MILLISECONDS)) {
                current.shutdownNow();
                current.awaitTermination(Math.max(0, totalTimeout - timeoutBeforeForce),
                        TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            current.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
