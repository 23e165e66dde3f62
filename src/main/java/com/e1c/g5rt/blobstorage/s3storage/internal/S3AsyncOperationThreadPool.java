/*
 * Holds one shared executor for asynchronous S3 operations and logs its size once when the class
 * loads.
 */
package com.e1c.g5rt.blobstorage.s3storage.internal;

import com.e1c.g5rt.blobstorage.s3storage.S3ContentStorage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.ForkJoinPool;
import java8.util.concurrent.ForkJoinWorkerThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class S3AsyncOperationThreadPool
{
    /**
     * Five threads per processor, capped at 100: 8 processors give 40, and 24 give 100.
     */
    private static final int MAX_THREAD_COUNT = Math.min(100, Runtime.getRuntime().availableProcessors() * 5);

    /**
     * Async (FIFO) mode, no core threads and a 60 second keep-alive let idle workers exit, and
     * threads are named by their pool index.
     */
    public static final ExecutorService S3_DEFAULT_THREAD_POOL =
        new ForkJoinPool(
            MAX_THREAD_COUNT,
            pool->{ 
                ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                worker.setName("g5-s3-content-storage-operation-" + worker.getPoolIndex());
                return worker; 
            },
            null,
            true,
            0,
            MAX_THREAD_COUNT,
            0,
            null,
            60L,
            TimeUnit.SECONDS);

    static
    {
        Logger logger = LoggerFactory.getLogger(S3ContentStorage.class);
        logger.info("S3 content storage thread pool initialized with {} size", MAX_THREAD_COUNT);
    }

    /**
     * Not instantiable; only the static pool is used.
     */
    private S3AsyncOperationThreadPool()
    {}

}
