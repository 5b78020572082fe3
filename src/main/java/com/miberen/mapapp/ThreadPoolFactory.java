package com.miberen.mapapp;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

class ThreadPoolFactory {

    /** The maximum pool size is also used as the capacity of the work queue. */
    static ThreadPoolExecutor create(int corePoolSize, int maxPoolSize, long keepAlive) {
        // The queue holds at most maxPoolSize tasks. Once all threads are busy and the queue is
        // full, new tasks are dropped silently and no exception is thrown.
        return new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAlive,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(maxPoolSize), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        }, new ThreadPoolExecutor.DiscardPolicy());
    }
}
