package org.veltaro;

import java.lang.ref.WeakReference;

import org.veltaro.internal.SubscriberMethod;

/**
 * Represents a unique identifier for a subscription.
 * Can be used to unregister a specific subscription.
 */
public class SubscriptionId {
  private static final int INVALID = -1;
  /**
   * Only a weak reference is held, so an id alone does not keep a subscription's record alive.
   */
  private final WeakReference<SubscriberMethod> subscriberMethod;

  /**
   * Creates a new SubscriptionId with the given subscriber method.
   * @param subscriberMethod The subscriber method this ID represents
   */
  SubscriptionId(SubscriberMethod subscriberMethod) {
    this.subscriberMethod = new WeakReference<>(subscriberMethod);
  }

  /**
   * Returns the subscriber method this ID represents.
   * @return The subscriber method, or null if it has been garbage collected
   */
  SubscriberMethod getSubscriberMethod() {
    return subscriberMethod.get();
  }

  /**
   * Checks if this ID is valid (i.e., the subscriber method still exists).
   * @return {@code true} if the subscriber method still exists, {@code false} otherwise
   */
  public boolean isValid() {
    // Stays true while the bus still holds the record, even if it was already removed elsewhere.
    return subscriberMethod.get() != null;
  }

  /**
   * Returns the ID of this subscription.
   * @return The ID of this subscription, or {@code -1} if it is invalid
   */
  public int getId() {
    SubscriberMethod method = subscriberMethod.get();
    if (method != null) {
      // Based on hashCode, so two ids can return the same value and it is not guaranteed unique.
      return method.hashCode();
    }
    return INVALID;
  }
}
