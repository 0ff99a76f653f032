package org.veltaro.internal;

import java.util.List;

/**
 * Interface for dispatching events to their subscribers.
 * Implementations can choose to process events synchronously or asynchronously.
 */
public interface EventDispatcher {

  /**
   * Dispatches an event to its subscribers with default priority.
   *
   * @param subscribers The list of subscribers to receive the event
   * @param eventObject The event to dispatch
   */
  default void dispatch(List<SubscriberMethod> subscribers, Object eventObject) {
    // Minus one is the default event priority, below the default subscriber priority of 0.
    dispatch(subscribers, eventObject, -1);
  }

  /**
   * Dispatches an event to its subscribers with a specific priority.
   * Higher priority values are processed first.
   *
   * @param subscribers   The list of subscribers to receive the event
   * @param eventObject   The event to dispatch
   * @param eventPriority The priority of this event
   */
  void dispatch(List<SubscriberMethod> subscribers, Object eventObject, int eventPriority);

  /**
   * Shuts down the dispatcher, releasing any resources.
   * After shutdown, no more events will be processed.
   */
  void shutdown();
}
