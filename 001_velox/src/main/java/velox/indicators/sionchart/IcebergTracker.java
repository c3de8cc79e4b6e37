/*
 * Tracks orders through the inherited trade tracking and raises at most one alert per iceberg once
 * its traded size reaches the configured threshold. Detected icebergs enter through
 * addIcebergOrder, which rebuilds each one against this tracker's bid or ask levels and event
 * lists and registers it by id. Trades, replacements and cancels then act only on ids found in
 * ordersById. send does nothing, so plain order submissions are not recorded here.
 */
package velox.indicators.sionchart;

import velox.api.layer1.data.TradeInfo;
import velox.indicators.sionchart.support.PriceLevelOrder;

//extends OrderTradeTracker to track order state
public class IcebergTracker extends OrderTradeTracker {

    private final SitIndicator indicator;
    private final SitIndicatorSettings settings;

    IcebergTracker(SitIndicator indicator) {
        this.indicator = indicator;
        this.settings = indicator.getSettings();
    }

    @Override
    public void send(String orderId, boolean isBuy, int price, int size) {
    }

    @Override
    public void onTrade(double price, int size, TradeInfo info) {
        // The trade is applied to the orders first, so checkAlert sees a traded size that already
        // includes this fill.
        super.onTrade(price, size, info);
        if (info.aggressorOrderId != null)
            checkAlert(ordersById.get(info.aggressorOrderId));
        if (info.passiveOrderId != null)
            checkAlert(ordersById.get(info.passiveOrderId));
    }

    public void addIcebergOrder(IcebergOrder order) {
        // The copy constructor emits the DETECTION event.
        IcebergOrder newOrder = new IcebergOrder(order, currentTime,
                order.isBuy ? bids : asks, order.isBuy ? bidEvents : askEvents, indicator);
        ordersById.put(order.orderId, newOrder);
        checkAlert(newOrder);
    }

    @Override
    public void replace(String orderId, int price, int size) {
        PriceLevelOrder order = ordersById.get(orderId);
        if (order != null)
            order.update(price, size, currentTime);
    }

    @Override
    public void cancel(String orderId) {
        PriceLevelOrder order = ordersById.get(orderId);
        if (order != null)
            order.finish(currentTime);
    }

    /**
     * alerted is set even when no sound plays, for example while currentTime differs from the
     * provider's current time. Such an order never alerts later. Example: with threshold 100,
     * fills of 60 and then 50 alert once, at 110.
     */
    public void checkAlert(IcebergOrder order) {
        if (order != null
                && !order.alerted
                && settings.icebergsAlertEnabled
                && order.getTradedSize() >= settings.icebergsAlertThreshold
        ) {
            order.alerted = true;
            if (currentTime == indicator.api.getProvider().getCurrentTime()) {
                indicator.alertManager.playAlertAsync(order.price, order.getTradedSize(), order.isBuy, false);
            }
        }
    }
}
