/*
 * Runs tasks one at a time in submission order on a single-thread pool, hooked into the
 * TaskExecutor lifecycle. Every initialize overload gives the base class this pool, and
 * clearQueueAndExecute drops pending work before queuing a new task.
 */
package com.amazon.whisperlink.activityview.android.util;

import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActivityViewTaskExecutor extends TaskExecutor {
    private static final String TAG = "ActivityViewTaskExecutor";
    private static final long TIMEOUT_BEFORE_FORCE = 2000;
    private static final long TOTAL_TIMEOUT = 5000;
    private static final int NUMBER_OF_THEADS = 1;
    private static final int MAX_NUMBER_OF_THEADS = 1;

    private final ThreadPoolExecutor underlyingExecutor;

    public ActivityViewTaskExecutor(String name, int maxQueueSize) {
        super(name);
        // A maxQueueSize of zero or less gives an unbounded queue; a value of 3 caps waiting tasks
        // at three.
        BlockingQueue<Runnable> workQueue = maxQueueSize > 0 ? new LinkedBlockingQueue<Runnable>(maxQueueSize)
                : new LinkedBlockingQueue<Runnable>();

        underlyingExecutor = new ThreadPoolExecutor(NUMBER_OF_THEADS, MAX_NUMBER_OF_THEADS, 0,
                TimeUnit.MILLISECONDS, workQueue);
    }

    @Override
    public synchronized void initialize(int timeout, ExecutorService newExecutor, boolean notifyOnReject) {
        // The newExecutor argument is ignored in favour of the pool built in the constructor.
        super.initialize(timeout, underlyingExecutor, notifyOnReject);
    }

    public synchronized void initialize(int timeout, ExecutorService newExecutor) {
        initialize(timeout, underlyingExecutor, false);
    }

    public synchronized void initialize(int timeout) {
        initialize(timeout, underlyingExecutor, false);
    }

    public synchronized void clearQueueAndExecute(Runnable task) {
        if (task != null) {
            BlockingQueue<Runnable> queue = underlyingExecutor.getQueue();
            // Removing entries while iterating is allowed because LinkedBlockingQueue iterators
            // are weakly consistent; a task already running is not affected.
            for (Runnable r : queue) {
                underlyingExecutor.remove(r);
                Log.debug(TAG, "removeAndExecute - removed task:" + r);
            }

            // A null task leaves the queue untouched.
            execute(task);
        }
    }

    public void shutDown() {
        super.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }
}
