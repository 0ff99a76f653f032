/*
 * Checks each EventBus job from the caller's side: synchronous emit ordered by subscriber
 * priority, delivery to supertype handlers, asynchronous emit on a worker ordered by event
 * priority, cancellation, removal, shutdown and failure handling. Handlers record what they got in
 * the shared calls list, and each test compares that list to an exact expected order. Async tests
 * first send a CountDownLatch to a bus with one worker, so that worker blocks in holdWorker. Later
 * events then queue up and are reordered before the test releases the latch.
 */
package org.veltaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Goes through each job of the bus the way a caller uses it.
 */
class EventBusTest {
  /**
   * Synchronized because async handlers append on the worker thread while the test thread reads;
   * JUnit Jupiter makes a new test instance, and so a fresh list, for each test method.
   */
  private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

  /**
   * Two String handlers, one of them private, and one handler on Object.
   */
  static class Recorder {
    private final List<String> calls;

    Recorder(List<String> calls) {
      this.calls = calls;
    }

    @Subscribe(priority = 1)
    void low(String event) {
      calls.add("low:" + event);
    }

    /**
     * Private yet expected in the recorded calls, so the bus reaches non-public annotated methods.
     */
    @Subscribe(priority = 5)
    private void high(String event) {
      calls.add("high:" + event);
    }

    /**
     * An Object parameter makes this handler receive every emitted event, including the Integer 7
     * in the first test.
     */
    @Subscribe(priority = 3)
    void any(Object event) {
      calls.add("any:" + event);
    }
  }

  /**
   * A handler with two parameters has no single event type, so subscribing it must fail.
   */
  static class TwoParameters {
    @Subscribe
    void both(String first, String second) {
    }
  }

  /**
   * Returns a subscription that holds the bus's worker until the latch it gets is released.
   */
  private static Subscription<CountDownLatch> holdWorker() {
    return latch -> {
      try {
        // The timeout keeps a test from hanging if it never releases the latch.
        latch.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // Restores the interrupt flag instead of swallowing it.
        Thread.currentThread().interrupt();
      }
    };
  }

  @Test
  void emitRunsAnnotatedHandlersByPriorityAndReachesSupertypes() {
    EventBus bus = new EventBus();
    bus.subscribe(new Recorder(calls));
    // Each annotated method counts as one subscriber; the event types are String and Object.
    assertEquals(3, bus.getNumSubscribers());
    assertEquals(2, bus.getNumEventTypes());

    bus.emit("a");
    bus.emit(7);

    // For "a": high (5), then any (3) through Object, then low (1); 7 is an Integer and only any
    // accepts it.
    assertEquals(List.of("high:a", "any:a", "low:a", "any:7"), calls);
    bus.shutdown();
  }

  @Test
  void emitWhileAnotherThreadSubscribesAndRemoves() throws InterruptedException {
    EventBus bus = new EventBus();
    for (int i = 0; i < 200; i++) {
      // Two hundred subscribers make each emit walk a long list, so it overlaps with the other
      // thread's changes.
      bus.subscribe(String.class, i, event -> { });
    }
    Thread churn = new Thread(() -> {
      for (int i = 0; i < 20000; i++) {
        bus.remove(bus.subscribe(String.class, i % 300, event -> { }));
      }
    });
    churn.start();
    // Each emit reads the String list while the other thread adds, sorts and removes in it.
    while (churn.isAlive()) {
      bus.emit("c");
    }
    churn.join();
    bus.shutdown();
  }

  @Test
  void lambdasAreOrderedAmongAnnotatedHandlers() {
    EventBus bus = new EventBus();
    bus.subscribe(new Recorder(calls));
    bus.subscribe(String.class, 4, event -> calls.add("lambda4:" + event));
    bus.subscribe(String.class, event -> calls.add("lambda0:" + event));

    bus.emit("b");

    // Lambdas share one ordering with annotated methods: 5, 4, 3, 1, then 0.
    assertEquals(List.of("high:b", "lambda4:b", "any:b", "low:b", "lambda0:b"), calls);
    bus.shutdown();
  }

  @Test
  void emitAsyncRunsOnWorkerByEventPriority() throws InterruptedException {
    EventBus bus = new EventBus("single", 1);
    List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch delivered = new CountDownLatch(4);
    bus.subscribe(CountDownLatch.class, holdWorker());
    bus.subscribe(String.class, event -> {
      calls.add(event);
      threads.add(Thread.currentThread());
      delivered.countDown();
    });

    // The worker takes this latch first and blocks, so the next four events wait in the queue.
    bus.emitAsync(release);
    bus.emitAsync("none");
    bus.emitAsync("low", 1);
    bus.emitAsync("high", 9);
    bus.emitAsync("mid", 5);
    release.countDown();

    assertTrue(delivered.await(5, TimeUnit.SECONDS));
    // "none" has no priority given and comes after "low" at priority 1.
    assertEquals(List.of("high", "mid", "low", "none"), calls);
    // Every delivery ran on the worker, never on the caller's thread.
    assertFalse(threads.contains(Thread.currentThread()));
    bus.shutdown();
  }

  @Test
  void deliveredAsyncEventIsNotKept() throws InterruptedException {
    EventBus bus = new EventBus("single", 1);
    bus.subscribe(Object.class, event -> { });
    Object event = new Object();
    WeakReference<Object> kept = new WeakReference<>(event);
    bus.emitAsync(event);
    // Clears the test's reference so only the bus could keep the event reachable.
    event = null;

    // Once delivered, the bus must hold no reference that keeps the event alive.
    for (int i = 0; i < 100 && kept.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    assertNull(kept.get());
    bus.shutdown();
  }

  @Test
  void cancelledEventNeverReachesItsHandler() throws InterruptedException {
    EventBus bus = new EventBus("single", 1);
    CountDownLatch release = new CountDownLatch(1);
    CountDownLatch delivered = new CountDownLatch(2);
    bus.subscribe(CountDownLatch.class, holdWorker());
    bus.subscribe(String.class, event -> {
      calls.add(event);
      delivered.countDown();
    });

    bus.emitAsync(release);
    bus.emitAsync("drop");
    bus.emitAsync("keep");
    // Lowest priority, so the single worker runs it after every other queued event.
    bus.emitAsync("last", -5);
    // The worker is still blocked, so "drop" is cancelled while it waits in the queue.
    bus.cancel("drop");
    release.countDown();

    assertTrue(delivered.await(5, TimeUnit.SECONDS));
    // "last" runs after everything else, so had "drop" been delivered it would appear before the
    // latch reaches zero.
    assertEquals(List.of("keep", "last"), calls);
    bus.shutdown();
  }

  @Test
  void removedHandlersGetNothingAndEmptyTypesAreDropped() {
    EventBus bus = new EventBus();
    Recorder recorder = new Recorder(calls);
    bus.subscribe(recorder);
    SubscriptionId removed = bus.subscribe(Integer.class, event -> calls.add("removed:" + event));
    bus.subscribe(Long.class, event -> calls.add("kept:" + event));

    bus.remove(recorder);
    bus.remove(removed);
    // Only the Long lambda remains, and only Long still has handlers.
    assertEquals(1, bus.getNumSubscribers());
    assertEquals(1, bus.getNumEventTypes());

    bus.emit("s");
    bus.emit(1);
    bus.emit(2L);
    assertEquals(List.of("kept:2"), calls);
    bus.shutdown();
  }

  @Test
  void emitAsyncIsRejectedAfterShutdown() {
    EventBus bus = new EventBus("closing", 2);
    bus.subscribe(String.class, calls::add);
    bus.shutdown();

    assertThrows(RejectedExecutionException.class, () -> bus.emitAsync("late"));
  }

  @Test
  void invalidArgumentsAreRefused() {
    EventBus bus = new EventBus();
    assertThrows(IllegalArgumentException.class, () -> bus.subscribe(null));
    assertThrows(IllegalArgumentException.class, () -> bus.emit(null));
    assertThrows(IllegalArgumentException.class, () -> bus.subscribe(new TwoParameters()));
    bus.shutdown();
  }

  @Test
  void throwingSubscriberStopsEmitAndSurfacesItsException() {
    EventBus bus = new EventBus();
    IllegalStateException failure = new IllegalStateException("boom");
    // At priority 5 this handler runs before the priority 1 one, so an empty calls list shows the
    // emit stopped at the failure.
    bus.subscribe(String.class, 5, event -> {
      throw failure;
    });
    bus.subscribe(String.class, 1, calls::add);

    RuntimeException thrown = assertThrows(RuntimeException.class, () -> bus.emit("x"));

    // Walks the cause chain because the bus may wrap the handler's exception.
    Throwable cause = thrown;
    while (cause != null && cause != failure) {
      cause = cause.getCause();
    }
    assertEquals(failure, cause);
    assertEquals(List.of(), calls);
    bus.shutdown();
  }
}
