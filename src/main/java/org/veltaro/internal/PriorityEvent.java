package org.veltaro.internal;

/**
 * Represents an event with a priority and a cancellation token.
 * Each instance delivers the event to a single subscriber and is ordered by priority
 * in the executor's queue.
 */
class PriorityEvent implements Runnable, Comparable<PriorityEvent> {

  private final int priority;
  private final SubscriberMethod method;
  private final Object eventObject;
  private final CancellationToken cancellationToken;
  private final Runnable onFinished;

  /**
   * Creates a new PriorityEvent with the given event object, priority,
   * subscriber method, and cancellation token.
   *
   * @param eventObject       The event object to be dispatched
   * @param priority          The priority of this event
   * @param method            The subscriber method to invoke
   * @param cancelToken       The cancellation token for this event
   * @param onFinished        Run once this task has finished, cancelled or not
   */
  public PriorityEvent(Object eventObject, int priority, SubscriberMethod method,
      CancellationToken cancelToken, Runnable onFinished) {
    this.eventObject = eventObject;
    this.priority = priority;
    this.method = method;
    this.cancellationToken = cancelToken;
    this.onFinished = onFinished;
  }

  @Override
  public void run() {
    try {
      // Checked only once before invoking; a cancel arriving during invocation has no effect.
      if (cancellationToken.isCancelled()) {
        return;
      }
      // Exceptions from the subscriber escape as RuntimeException into the worker thread and are
      // not reported back to the emitter.
      method.invoke(eventObject);
    } finally {
      onFinished.run();
    }
  }

  @Override
  public int compareTo(PriorityEvent other) {
    // We want higher priority events to be processed first
    return Integer.compare(other.priority, this.priority);
  }
}
