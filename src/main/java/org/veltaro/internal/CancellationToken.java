package org.veltaro.internal;

/**
 * A token that can be used to cancel an asynchronous event.
 */
class CancellationToken {
  /**
   * Volatile so worker threads see a cancel made on the emitting thread.
   */
  private volatile boolean cancelled;

  /**
   * Cancels this token.
   */
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * Returns whether this token has been cancelled.
   *
   * @return {@code true} if this token has been cancelled, {@code false} otherwise
   */
  public boolean isCancelled() {
    return cancelled;
  }
}
