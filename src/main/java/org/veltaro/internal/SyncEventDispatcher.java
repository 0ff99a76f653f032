package org.veltaro.internal;

import java.util.List;

/**
 * Synchronous implementation of the EventDispatcher interface.
 * Subscribers are invoked in order and the call returns once all of them have been invoked.
 */
public class SyncEventDispatcher implements EventDispatcher {

  @Override
  public void dispatch(List<SubscriberMethod> subscribers, Object eventObject, int eventPriority) {
    // forEachOrdered keeps the priority order, so subscribers still run one after another and the
    // parallel stream gives no concurrency; the first exception stops later subscribers.
    subscribers.parallelStream().forEachOrdered(subscriber -> subscriber.invoke(eventObject));
  }

  @Override
  public void shutdown() {

  }
}
