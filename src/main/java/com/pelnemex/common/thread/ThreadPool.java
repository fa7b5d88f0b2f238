/*
 * Static executors are created when the class loads and are never shut down. They are a fixed
 * default pool sized to the processors, a fixed I/O pool of four threads, a cached pool, one
 * single-thread executor per name made on demand, and an Executor that posts to the main Handler.
 * Each pool names its threads with a prefix and a counter through factory. The getInstance
 * overloads return the same pools as getDefaultPool and getPool.
 */
package com.pelnemex.common.thread;

import com.pelnemex.common.MainHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared executors: a default pool, an I/O pool, a cached pool, one single thread per name, and
 * the main looper.
 */
public class ThreadPool {

    private static final ExecutorService defaultPool = Executors.newFixedThreadPool(
            Math.max(2, Runtime.getRuntime().availableProcessors()), factory("default"));
    private static final ExecutorService ioPool = Executors.newFixedThreadPool(4, factory("io"));
    private static final ExecutorService cachePool = Executors.newCachedThreadPool(factory("cache"));
    /**
     * A plain HashMap, guarded by getPool being synchronized.
     */
    private static final Map<String, ExecutorService> namedPools = new HashMap<>();

    private static final Executor mainPool = new Executor() {
        @Override
        public void execute(Runnable command) {
            // post queues the task, so it runs later even when called from the main thread.
            MainHandler.getMainHandler().post(command);
        }
    };

    private static ThreadFactory factory(final String name) {
        // Each factory has its own counter, so threads read io-1, io-2 and so on, numbered per
        // pool.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, name + "-" + count.incrementAndGet());
            }
        };
    }

    public static Executor getInstance() {
        return defaultPool;
    }

    public static Executor getDefaultPool() {
        return defaultPool;
    }

    public static Executor getIoPool() {
        return ioPool;
    }

    public static Executor getCachePool() {
        return cachePool;
    }

    /**
     * Runs each task on the Android main thread.
     */
    public static Executor getMainPool() {
        return mainPool;
    }

    /**
     * Tasks given to one name run one after another on that name's own thread.
     */
    public static synchronized Executor getPool(String name) {
        ExecutorService pool = namedPools.get(name);
        if (pool == null) {
            // Made once per name and kept for the life of the process; its one thread runs tasks
            // in submission order.
            pool = Executors.newSingleThreadExecutor(factory(name));
            namedPools.put(name, pool);
        }
        return pool;
    }

    public static Executor getInstance(String name) {
        return getPool(name);
    }
}
