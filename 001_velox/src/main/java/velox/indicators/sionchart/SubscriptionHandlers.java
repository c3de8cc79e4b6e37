package velox.indicators.sionchart;

import java.util.function.Consumer;

import velox.indicators.sionchart.broadcast.Subscription;

/**
 * Groups a subscription with the handlers for its snapshot and event byte payloads. Both
 * handlers can be replaced later.
 */
public class SubscriptionHandlers {
    public final Subscription subscription;
    public Consumer<byte[]> snapshotHandler;
    public Consumer<byte[]> eventHandler;

    public SubscriptionHandlers(Subscription subscription, Consumer<byte[]> snapshotHandler, Consumer<byte[]> eventHandler) {
        this.subscription = subscription;
        this.snapshotHandler = snapshotHandler;
        this.eventHandler = eventHandler;
    }
}
