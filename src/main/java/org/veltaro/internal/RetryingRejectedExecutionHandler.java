package org.veltaro.internal;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Handles rejected execution tasks by attempting to retry them a certain number of times with exponential backoff.
 */
class RetryingRejectedExecutionHandler implements RejectedExecutionHandler {

  private final int maxRetries;
  private final long initialRetryDelayMs;
  private final long maxRetryDelayMs;
  private final Logger logger = Logger.getLogger(RetryingRejectedExecutionHandler.class.getName());

  /**
   * Constructs a new RetryingRejectedExecutionHandler.
   *
   * @param maxRetries          the maximum number of retries
   * @param initialRetryDelayMs the initial delay in milliseconds between retries
   * @param maxRetryDelayMs     the maximum delay in milliseconds between retries
   */
  public RetryingRejectedExecutionHandler(int maxRetries, long initialRetryDelayMs,
      long maxRetryDelayMs) {
    this.maxRetries = maxRetries;
    this.initialRetryDelayMs = initialRetryDelayMs;
    this.maxRetryDelayMs = maxRetryDelayMs;
  }

  @Override
  public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
    // After shutdown, retrying cannot help, so rejection is immediate.
    if (executor.isShutdown()) {
      throw new RejectedExecutionException("Executor has been shut down");
    }

    int attempts = 0;
    long delay = initialRetryDelayMs;

    while (attempts < maxRetries) {
      try {
        logger.info("Attempting to submit task, attempt " + (attempts + 1) + " of " + maxRetries);
        // Offers directly to the queue, bypassing execute so the handler is not re-entered.
        if (executor.getQueue().offer(task, delay, TimeUnit.MILLISECONDS)) {
          logger.info("Successfully submitted task after " + (attempts + 1) + " attempts");
          return;
        }

        attempts++;
        // Exponential backoff with cap
        delay = Math.min(delay * 2, maxRetryDelayMs);
        logger.warning("Task submission failed, will retry in " + delay + "ms");
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        // The interrupt flag is restored before rethrowing so callers can still see it.
        throw new RejectedExecutionException("Task submission interrupted", e);
      }
    }

    throw new RejectedExecutionException(
        String.format("Task rejected after %d attempts with maximum delay of %dms", maxRetries,
            maxRetryDelayMs));
  }
}
