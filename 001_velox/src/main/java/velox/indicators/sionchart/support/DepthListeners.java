/*
 * Wraps a market-by-order listener so that it only sees consistent order lifecycles, by tracking
 * which ids are currently open.
 */
package velox.indicators.sionchart.support;

import java.util.HashSet;
import java.util.Set;

import velox.api.layer1.simplified.MarketByOrderDepthDataListener;

public class DepthListeners {
    /**
     * Same as the two-argument guard, but rejected calls are silently dropped.
     */
    public static MarketByOrderDepthDataListener guard(MarketByOrderDepthDataListener delegate) {
        return guard(delegate, () -> {});
    }

    /**
     * Runs onDuplicate instead of a duplicate send or a non-matching replace/cancel, passes on others to delegate listener
     */
    public static MarketByOrderDepthDataListener guard(MarketByOrderDepthDataListener delegate, Runnable onDuplicate) {
        // Each guard call has its own set, holding the ids sent and not yet cancelled. Example:
        // send A, send A again, cancel A, replace A passes the first send and the cancel to the
        // delegate and runs onDuplicate for the other two.
        Set<String> knownIds = new HashSet<>();
        ListenerFactory.Callback2<Boolean, Runnable> runIfValid = (valid, action) -> {
            (valid ? action : onDuplicate).run();
        };
        return ListenerFactory.createDepthListener((orderId, isBuy, price, size) ->
                        runIfValid.accept(
                                knownIds.add(orderId),
                                () -> delegate.send(orderId, isBuy, price, size)
                        ),
                (orderId, price, size) -> runIfValid.accept(
                        knownIds.contains(orderId),
                        () -> delegate.replace(orderId, price, size)
                ),
                orderId -> runIfValid.accept(knownIds.remove(orderId),
                        () -> delegate.cancel(orderId)
                )
        );
    }
}
