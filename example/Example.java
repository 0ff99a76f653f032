import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.veltaro.EventBus;
import org.veltaro.Subscribe;
import org.veltaro.SubscriptionId;

/**
 * Sends the texts given as arguments through an event bus, first with {@code emit} and then with
 * {@code emitAsync}, and prints one line per delivery.
 */
public class Example {

  /**
   * Two annotated handlers of different priorities.
   */
  static class Printer {
    private final CountDownLatch delivered;

    Printer(CountDownLatch delivered) {
      this.delivered = delivered;
    }

    @Subscribe(priority = 10)
    public void loud(String text) {
      print("printer.loud (priority 10)", text, delivered);
    }

    @Subscribe
    public void quiet(String text) {
      print("printer.quiet (priority 0)", text, delivered);
    }
  }

  private static void print(String handler, String text, CountDownLatch delivered) {
    System.out.println("  " + handler + ": " + text);
    delivered.countDown();
  }

  /**
   * Runs the example.
   *
   * @param args the texts to emit; "hello" when there is none
   * @throws InterruptedException if interrupted while waiting for the async deliveries
   */
  public static void main(String[] args) throws InterruptedException {
    List<String> texts = args.length > 0 ? List.of(args) : List.of("hello");
    // Three handlers receive each text twice, once per way of emitting.
    CountDownLatch delivered = new CountDownLatch(3 * 2 * texts.size());
    // With one worker, queued async texts are delivered one at a time.
    EventBus bus = new EventBus("example", 1);
    Printer printer = new Printer(delivered);
    bus.subscribe(printer);
    SubscriptionId lambda = bus.subscribe(String.class, 5,
        text -> print("lambda (priority 5)", text, delivered));

    System.out.println("emit, highest subscriber priority first:");
    texts.forEach(bus::emit);

    System.out.println("emitAsync, the earlier text with the higher event priority:");
    for (int i = 0; i < texts.size(); i++) {
      // With three texts the event priorities are 3, 2 and 1. The idle worker may take the first
      // text at once, so priority only orders texts that are still waiting.
      bus.emitAsync(texts.get(i), texts.size() - i);
    }
    // The latch also counts the synchronous deliveries, which are already done here. The timeout
    // keeps main from hanging if one goes missing.
    if (!delivered.await(10, TimeUnit.SECONDS)) {
      System.out.println("some async deliveries did not arrive");
    }

    bus.remove(lambda);
    bus.remove(printer);
    bus.shutdown();
  }
}
