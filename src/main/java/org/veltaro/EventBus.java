package org.veltaro;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.veltaro.internal.AsyncEventDispatcher;
import org.veltaro.internal.EventDispatcher;
import org.veltaro.internal.SubscriberMethod;
import org.veltaro.internal.SyncEventDispatcher;

/**
 * A flexible and powerful event bus implementation supporting both synchronous and
 * asynchronous event dispatching with priority-based ordering.
 *
 * <p>This event bus supports:
 * <ul>
 *   <li>Synchronous and asynchronous event dispatching
 *   <li>Priority-based event handling
 *   <li>Event cancellation (async dispatch only)
 *   <li>Thread-safe operations
 * </ul>
 *
 * <p>Example usage:
 * <pre>{@code
 * EventBus eventBus = new EventBus();
 *
 * // Subscribe using annotation
 * eventBus.subscribe(myObject);
 *
 * // Emit events
 * eventBus.emit(new MyEvent());
 * eventBus.emitAsync(new MyEvent());
 * eventBus.emitAsync(new MyEvent(), 10);
 * }</pre>
 *
 * <p>For functional-style subscriptions:
 * <pre>{@code
 * eventBus.subscribe(MyEvent.class, event -> {
 *     // Handle event
 * });
 * }</pre>
 */
public class EventBus {
  private final String name;
  private final Map<Class<?>, List<SubscriberMethod>> subscribers;
  private final SyncEventDispatcher syncEventDispatcher;
  private final AsyncEventDispatcher asyncEventDispatcher;

  /**
   * Creates a new EventBus with default configuration.
   */
  public EventBus() {
    // Twenty worker threads for async delivery under the name "DEFAULT".
    this("DEFAULT", 20);
  }

  /**
   * Creates a new EventBus with custom configuration.
   *
   * @param name                The name of this event bus instance
   * @param asyncThreadPoolSize The number of threads to use for async event processing
   */
  public EventBus(String name, int asyncThreadPoolSize) {
    this.name = name;
    // A concurrent map so subscribe, remove and emit can run from different threads without
    // locking the whole table.
    this.subscribers = new ConcurrentHashMap<>();
    this.syncEventDispatcher = new SyncEventDispatcher();
    this.asyncEventDispatcher = new AsyncEventDispatcher(asyncThreadPoolSize);
  }

  /**
   * Returns the name of this event bus instance.
   *
   * @return the name of this event bus instance
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the number of registered subscribers across all event types.
   *
   * @return the total number of registered subscribers
   */
  int getNumSubscribers() {
    // Counts subscriber entries, so an instance with two annotated methods adds two.
    return subscribers.values().stream()
        .mapToInt(List::size)
        .sum();
  }

  /**
   * Returns the number of distinct event types that have subscribers.
   *
   * @return the number of distinct event types with subscribers
   */
  int getNumEventTypes() {
    return subscribers.size();
  }

  /**
   * Subscribes all methods annotated with {@link Subscribe} in the given instance.
   *
   * @param instance the object containing subscriber methods
   * @throws IllegalArgumentException if instance is null
   */
  public void subscribe(Object instance) {
    if (instance == null) {
      throw new IllegalArgumentException("instance cannot be null");
    }

    // getDeclaredMethods sees private methods of this class but not inherited ones, so annotated
    // methods in a superclass are never registered.
    Method[] methods = instance.getClass().getDeclaredMethods();
    Arrays.stream(methods)
        .filter(method -> method.isAnnotationPresent(Subscribe.class))
        .forEach(method -> {
          Class<?>[] parameterTypes = method.getParameterTypes();
          // Validation happens per method during the stream, so methods met before a bad one stay
          // registered when the exception is thrown.
          if (parameterTypes.length != 1) {
            throw new IllegalArgumentException(
                "Subscriber method must have exactly one parameter");
          }
          // The parameter's declared type becomes the key; emit later matches it against event
          // subclasses too.
          Class<?> eventType = parameterTypes[0];
          int priority = method.getAnnotation(Subscribe.class).priority();
          registerSubscriber(eventType, priority, instance, method);
        });
  }

  /**
   * Subscribes a lambda or subscription with default priority.
   *
   * @param eventType    the class of the event type to subscribe to
   * @param eventHandler the subscription to handle events
   * @param <T>          the type of the event
   * @return a unique identifier for this subscription
   */
  public <T> SubscriptionId subscribe(Class<T> eventType, Subscription<T> eventHandler) {
    return subscribe(eventType, 0, eventHandler);
  }

  /**
   * Subscribes a lambda or subscription with a specific priority.
   *
   * @param eventType    the class of the event type to subscribe to
   * @param priority     the priority of this subscription (higher number = higher priority)
   * @param eventHandler the subscription to handle events
   * @param <T>          the type of the event
   * @return a unique identifier for this subscription
   */
  public <T> SubscriptionId subscribe(Class<T> eventType, int priority, Subscription<T> eventHandler) {
    try {
      // Every lambda is invoked through the erased onEvent(Object), so the same Method object
      // serves all functional subscriptions.
      Method method = Subscription.class.getMethod("onEvent", Object.class);
      return registerSubscriber(eventType, priority, eventHandler, method);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Failed to get onEvent method", e);
    }
  }

  /**
   * Removes all subscriptions for the given instance.
   *
   * @param instance the instance to remove subscriptions for
   * @throws IllegalArgumentException if instance is null
   */
  public void remove(Object instance) {
    if (instance == null) {
      throw new IllegalArgumentException("instance cannot be null");
    }
    // Matches by identity, not equals, so a distinct but equal instance keeps its subscriptions.
    subscribers.forEach(
        (c, subscriberMethods) -> subscriberMethods.removeIf(
            subscriberMethod -> instance == subscriberMethod.subscriber()));
    //Now, we need to clean up any remaining entries without
    //subscribers.
    clearEmptyEventTypes(subscribers);
  }

  /**
   * Removes a specific subscription.
   *
   * @param subscriptionId the id of the subscription to remove
   */
  public void remove(SubscriptionId subscriptionId) {
    // An id whose SubscriberMethod was collected is skipped; the cleanup below still runs.
    if (subscriptionId.isValid()) {
      SubscriberMethod subscriberMethod = subscriptionId.getSubscriberMethod();
      List<SubscriberMethod> methods = subscribers.get(subscriberMethod.eventType());
      if (methods != null) {
        // List.remove uses SubscriberMethod.equals, which compares subscriber, method and
        // priority, so two identical registrations lose only one entry.
        methods.remove(subscriberMethod);
      }
    }
    //Now, we need to clean up any remaining entries without
    //subscribers.
    clearEmptyEventTypes(subscribers);
  }

  /**
   * Emits an event synchronously.
   *
   * @param event the event to emit
   * @throws IllegalArgumentException if event is null
   */
  public void emit(Object event) {
    // Sync dispatch ignores the priority; -1 is only passed along.
    emit(event, syncEventDispatcher, -1);
  }

  /**
   * Emits an event asynchronously with default priority.
   *
   * @param event the event to emit
   * @throws IllegalArgumentException if event is null
   */
  public void emitAsync(Object event) {
    emit(event, asyncEventDispatcher, -1);
  }

  /**
   * Emits an event asynchronously with a specific priority.
   *
   * @param event    the event to emit
   * @param priority the priority of this event (higher number = higher priority)
   * @throws IllegalArgumentException if event is null
   */
  public void emitAsync(Object event, int priority) {
    emit(event, asyncEventDispatcher, priority);
  }

  /**
   * Cancels all pending asynchronous deliveries for the given event.
   *
   * @param event the event to cancel
   */
  public void cancel(Object event) {
    asyncEventDispatcher.cancel(event);
  }

  /**
   * Shuts down the event bus, canceling all pending asynchronous events
   * and releasing resources.
   */
  public void shutdown() {
    syncEventDispatcher.shutdown();
    asyncEventDispatcher.shutdown();
  }

  /**
   * Events with no compatible subscriber are dropped silently and never reach a dispatcher, so no
   * cancellation token is created for them.
   */
  private void emit(Object eventObject, EventDispatcher dispatcher, int eventPriority) {
    if (eventObject == null) {
      throw new IllegalArgumentException("eventObject cannot be null");
    }
    var subscriberMethods = findCompatibleSubscribers(eventObject.getClass());
    if (!subscriberMethods.isEmpty()) {
      dispatcher.dispatch(subscriberMethods, eventObject, eventPriority);
    }
  }

  private void clearEmptyEventTypes(Map<Class<?>, List<SubscriberMethod>> subscribers) {
    // Drop event types that no longer have any subscribers.
    List<? extends Class<?>> emptyEventTypes = subscribers.entrySet().stream()
        .filter(entry -> entry.getValue().isEmpty())
        .map(Map.Entry::getKey)
        .toList();
    // Each list is checked again under the map's lock, so one that gained a subscriber in between
    // stays.
    emptyEventTypes.forEach(
        key -> subscribers.computeIfPresent(key, (c, list) -> list.isEmpty() ? null : list));
  }

  private SubscriptionId registerSubscriber(Class<?> eventType, int priority,
      Object subscriber, Method method) {
    var subscriberMethod = new SubscriberMethod(subscriber, method, eventType, priority);
    // Lists are synchronized because add, sort and removeIf may run from several threads on the
    // same event type. The add runs under the map's lock, so clearing empty types cannot drop it.
    var methods = subscribers.compute(eventType, (c, list) -> {
      var added = list != null ? list : Collections.synchronizedList(new ArrayList<SubscriberMethod>());
      added.add(subscriberMethod);
      return added;
    });
    // Sorting with null uses SubscriberMethod.compareTo, keeping each list highest priority first.
    methods.sort(null);
    return new SubscriptionId(subscriberMethod);
  }

  private List<SubscriberMethod> findCompatibleSubscribers(Class<?> eventClass) {
    // An event reaches subscribers of its own class and of every supertype or interface, for
    // example a handler on Object receives everything.
    return subscribers.entrySet().stream()
        // Only keep event types that are assignable from the event class
        .filter(entry -> entry.getKey().isAssignableFrom(eventClass))
        // Copying takes the list's lock, so a concurrent add, sort or remove cannot break the stream.
        .flatMap( entry -> List.copyOf(entry.getValue()).stream())
        .sorted()
        .toList();
  }
}
