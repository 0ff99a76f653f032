package org.veltaro;

/**
 * A functional interface for handling events.
 * This interface can be used to create lambda expressions for event handling.
 * @param <T> The type of event this subscription handles
 */
@FunctionalInterface
public interface Subscription<T> {
  /**
   * Called when an event is emitted.
   * @param event The event that was emitted
   */
  void onEvent(T event);
}
