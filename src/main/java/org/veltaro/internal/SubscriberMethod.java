package org.veltaro.internal;

import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Represents a subscriber method with its priority and event type.
 * This record is used internally by the event bus to manage subscribers.
 *
 * @param subscriber The object that owns the subscriber method
 * @param method     The subscriber method to invoke
 * @param eventType  The class of the event type to subscribe to
 * @param priority   The priority used when multiple subscribers are registered for the same event type
 */
public record SubscriberMethod(Object subscriber, Method method,
                               Class<?> eventType, int priority)
    implements Comparable<SubscriberMethod> {

  /**
   * Compares this subscriber method with another one to determine which one should be called first.
   * Higher priority subscribers are called before lower priority ones.
   *
   * @param other The other subscriber method to compare with
   * @return a negative integer, zero, or a positive integer as this object
   * is greater than, equal to, or less than the specified object
   * @throws NullPointerException if the specified object is null
   */
  @Override
  public int compareTo(SubscriberMethod other) {
    // Reversed arguments sort higher priority first; equal priorities compare as 0 even for
    // different subscribers.
    return Integer.compare(other.priority, priority);
  }

  void invoke(Object eventObject) {
    try {
      // Set on every call because the Method may be shared, for example the single onEvent used by
      // all lambdas.
      method.setAccessible(true); // Allow invoking non-public subscriber methods
      method.invoke(subscriber, eventObject);
    } catch (Exception e) {
      // Wraps InvocationTargetException too, so a subscriber's own exception appears as the
      // cause's cause.
      throw new RuntimeException("Failed to invoke subscriber method", e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SubscriberMethod that = (SubscriberMethod) o;
    // eventType is left out, matching hashCode, so equal subscriber, method and priority mean
    // equal entries.
    return priority == that.priority && Objects.equals(subscriber, that.subscriber)
        && Objects.equals(method, that.method);
  }

  @Override
  public int hashCode() {
    return Objects.hash(subscriber, method, priority);
  }
}
