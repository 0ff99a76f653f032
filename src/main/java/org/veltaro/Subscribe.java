package org.veltaro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a subscriber to events of a specific type.
 *
 * <p>This annotation:
 * <ul>
 *   <li>Can only be applied to methods</li>
 *   <li>Must be present at runtime</li>
 *   <li>Supports priority-based event ordering</li>
 * </ul>
 * <p>
 * The subscriber method must:
 * <ul>
 *   <li>Have exactly one parameter (the event type)</li>
 * </ul>
 * <p>
 * Example usage:
 * <pre>{@code
 * public class MyEventHandler {
 *     @Subscribe
 *     public void onGreeting(GreetingEvent event) {
 *     }
 *
 *     @Subscribe(priority = 10)
 *     public void onHighPriorityGreeting(GreetingEvent event) {
 *     }
 * }
 * }</pre>
 * @see Subscription
 * @see EventBus#subscribe(Object)
 * @see EventBus#subscribe(Class, Subscription)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
  /**
   * The priority of this subscriber method.
   * <p>
   * Higher numbers indicate higher priority.
   * When multiple subscribers are registered for the same event type,
   * they are called in order of priority (highest first).
   * <p>
   * Default priority is 0.
   *
   * @return the priority of this subscriber method
   */
  int priority() default 0;
}
