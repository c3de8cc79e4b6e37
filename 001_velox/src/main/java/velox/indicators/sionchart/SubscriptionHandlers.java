package velox.indicators.sionchart;

import java.util.function.Consumer;

import velox.indicators.sionchart.broadcast.Subscription;

/**
 * Groups a subscription with the handlers for its incoming and outgoing byte payloads. Both
 * handlers can be replaced later.
 */
public class SubscriptionHandlers {
    public final Subscription subscription;
    public Consumer<byte[]> inHandler;
    public Consumer<byte[]> outHandler;

    public SubscriptionHandlers(Subscription subscription, Consumer<byte[]> inHandler, Consumer<byte[]> outHandler) {
        this.subscription = subscription;
        this.inHandler = inHandler;
        this.outHandler = outHandler;
    }
}
