/*
 * Process-wide wrapper around one pool of five threads; initThreadPool must run before submit or
 * isShutdown, and unInit stops it.
 */
package com.tencent.naga.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MultiThreadManager {
    static MultiThreadManager sInstance = new MultiThreadManager();
    private ExecutorService mFixedPool;

    public static MultiThreadManager getInstance() {
        return sInstance;
    }

    public void initThreadPool(){
        int coreSize = 5;
        int maxSize = 5;

        // Core and max size are both 5 and the queue is unbounded, so extra tasks wait in the
        // queue instead of being rejected. The caller-runs handler acts only once the pool is shut
        // down, where it drops the task.
        mFixedPool = new ThreadPoolExecutor(coreSize, maxSize, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.CallerRunsPolicy());
    }

    public boolean isShutdown(){
        return mFixedPool.isShutdown();
    }

    public Future<?> submit(Runnable runnable) {
        return mFixedPool.submit(runnable);
    }

    public Future<String> submit(Callable<String> callable) {
        return mFixedPool.submit(callable);
    }

    public void unInit() {
        if (mFixedPool != null) {
            // shutdownNow interrupts running tasks and discards queued ones rather than waiting
            // for them.
            mFixedPool.shutdownNow();
        }
    }
}
