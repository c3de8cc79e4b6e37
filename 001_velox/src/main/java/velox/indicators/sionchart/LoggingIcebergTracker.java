/*
 * Adds a log line to each detection, replacement, cancellation and trade of a tracked iceberg.
 * Detection, replace and cancel are logged before delegating, so each line shows the order's state
 * before the change. Trades are logged after delegating, so the cumulative traded size and average
 * price include the fill. Only ids present in ordersById produce output.
 */
package velox.indicators.sionchart;

import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.TradeInfo;

public class LoggingIcebergTracker extends IcebergTracker {

    public LoggingIcebergTracker(SitIndicator indicator) {
        super(indicator);
    }

    @Override
    public void addIcebergOrder(IcebergOrder order) {
        logOrderEvent(order, () -> "new iceberg detected");
        super.addIcebergOrder(order);
    }

    @Override
    public void replace(String orderId, int price, int size) {
        logOrderEvent(ordersById.get(orderId), () -> String.format("replace: %d at %d", size, price));
        super.replace(orderId, price, size);
    }

    @Override
    public void cancel(String orderId) {
        logOrderEvent(ordersById.get(orderId), () -> "cancel");
        super.cancel(orderId);
    }

    @Override
    public void onTrade(double price, int size, TradeInfo info) {
        // Delegating first means the logged cumulative values already count this trade.
        super.onTrade(price, size, info);
        if (info.aggressorOrderId != null)
            logOrderEvent(ordersById.get(info.aggressorOrderId), () -> String.format("a trade: %d at %g", size, price));
        // The passive order is logged only for non-zero trades. Otherwise null is passed, which
        // makes logOrderEvent print nothing.
        logOrderEvent(size != 0 && info.passiveOrderId != null ? ordersById.get(info.passiveOrderId) : null,
                () -> String.format("trade: %d at %g", size, price));
    }

    /**
     * The description is a Supplier so the format string is built only when there is an order to
     * log.
     */
    private void logOrderEvent(IcebergOrder order, Supplier<String> evtDescr) {
        if (order != null) {
            String description = evtDescr.get();
            // Pads the description to 21 characters so the order columns line up; longer text gets
            // no padding because the range is empty.
            String spaces = IntStream.range(description.length(), 21).mapToObj(i -> " ").collect(Collectors.joining());
            description += spaces;
            Log.info(String.format("%s|order %s: %s %d at %d, cumulative trade: %d at %g|",
                    description,
                    order.orderId,
                    order.isBuy ? "Buy" : "Sell",
                    order.initialSize,
                    order.price,
                    order.tradedSizeSupplier.get(),
                    order.averagePrice.get()
            ));
        }
    }
}
