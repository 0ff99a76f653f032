package org.veltaro.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A priority-based executor service that processes events based on their priority.
 * This implementation uses a PriorityBlockingQueue to ensure that events with
 * higher priority are processed first.
 */
class PriorityEventExecutorService {

  /**
   * Creates a new ExecutorService with a thread pool of the specified size.
   *
   * @param nThreads The number of threads in the thread pool
   * @return A new ExecutorService instance that processes events based on their priority
   */
  public static ExecutorService create(int nThreads) {
    // Three retries with delays starting at 100 ms, doubling, capped at 1000 ms.
    RetryingRejectedExecutionHandler retryHandler = new RetryingRejectedExecutionHandler(3, 100,
        1000);
    return new ThreadPoolExecutor(nThreads, nThreads,
        1000L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(nThreads * 4), retryHandler);
  }
}
