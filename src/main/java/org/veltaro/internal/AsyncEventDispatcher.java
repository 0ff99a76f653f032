package org.veltaro.internal;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asynchronous implementation of the EventDispatcher interface.
 * Events are processed in parallel using a thread pool.
 */
public class AsyncEventDispatcher implements EventDispatcher {

  private final ExecutorService executor;
  /**
   * Keyed by the event object's equals and hashCode; emitting an equal event again replaces the
   * earlier token, so cancel then only reaches the latest dispatch.
   */
  private final Map<Object, CancellationToken> eventTokens = new ConcurrentHashMap<>();

  /**
   * Creates a new AsyncEventDispatcher with a default thread pool size of 50.
   */
  public AsyncEventDispatcher() {
    this(50);
  }

  /**
   * Creates a new AsyncEventDispatcher with the specified thread pool size.
   *
   * @param threadPoolSize The number of threads to use for async event processing
   */
  public AsyncEventDispatcher(int threadPoolSize) {
    this.executor = PriorityEventExecutorService.create(threadPoolSize);
  }

  @Override
  public void dispatch(List<SubscriberMethod> subscribers, Object eventObject, int eventPriority) {
    // Create a cancellation token for this event
    var token = new CancellationToken();
    // The token is stored before tasks are queued, so cancel can stop tasks not yet started.
    eventTokens.put(eventObject, token);
    // The last of the event's tasks to finish drops its token, unless an equal event replaced it.
    var pending = new AtomicInteger(subscribers.size());
    Runnable delivered = () -> {
      if (pending.decrementAndGet() == 0) {
        eventTokens.remove(eventObject, token);
      }
    };

    // Submit one prioritized task per subscriber to the executor
    subscribers.forEach(
        subscriber -> {
          var event = new PriorityEvent(eventObject, eventPriority, subscriber, token,
              delivered);
          // Execute may block in the rejection handler while retrying, stalling the emitting
          // thread.
          executor.execute(event);
        });
  }

  /**
   * Cancels an event if it is still pending.
   * This will prevent any remaining subscribers from receiving the event.
   *
   * @param eventObject The event to cancel
   */
  public void cancel(Object eventObject) {
    var token = eventTokens.get(eventObject);
    if (token != null) {
      token.cancel();
      // Tasks already running finish; only those that have not started see the cancelled flag.
      eventTokens.remove(eventObject);
    }
  }

  @Override
  public void shutdown() {
    // Cancelling first makes queued tasks return at once when the executor drains them.
    eventTokens.values().forEach(CancellationToken::cancel);
    executor.shutdown();
    try {
      // Waits up to 60 seconds for running subscribers before forcing interruption.
      if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
        executor.shutdownNow();
      }
    } catch (InterruptedException e) {
      executor.shutdownNow();
      Thread.currentThread().interrupt();
    }
  }
}
