/*
 * A lazily created singleton wrapping one fixed-size ThreadPoolExecutor; execute() hands each job
 * to it.
 */
package com.veltevio.spirit.taskutil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background executor for short jobs (list loading, disk work, update checks).
 */
public class ThreadPool {

    private static volatile ThreadPool instance;

    private final ExecutorService executor;

    private ThreadPool() {
        // At least two threads: one processor gives 2, eight give 8.
        int cores = Math.max(2, Runtime.getRuntime().availableProcessors());
        final AtomicInteger count = new AtomicInteger();
        // Core and maximum size are equal and the queue is unbounded, so extra jobs wait in the
        // queue instead of adding threads or being rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(cores, cores, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads are daemons named spirit-pool-1, -2 and so on, and the counter keeps
                // rising as timed-out threads are replaced.
                Thread t = new Thread(r, "spirit-pool-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        // 空闲线程超时后退出
        pool.allowCoreThreadTimeOut(true);
        executor = pool;
    }

    public static ThreadPool getInstance() {
        if (instance == null) {
            synchronized (ThreadPool.class) {
                if (instance == null) {
                    instance = new ThreadPool();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
