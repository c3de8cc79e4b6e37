/*
 * Order tracker that logs each send, replace, cancel and depth update, and each trade with a
 * positive size, always after delegating to the base tracker. Each line starts with the last
 * timestamp received through onTimestamp, formatted from nanoseconds, followed by the name given
 * at construction. Until onTimestamp is first called, the timestamp field is 0.
 */
package velox.indicators.sionchart;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.TimeListener;
import velox.indicators.sionchart.support.Utils;
import app.orders.OrderTracker;

public class LoggingOrderListener extends OrderTracker implements TimeListener {

    /**
     * Updated only by onTimestamp, so each log line shows the time of the most recent timestamp
     * callback, not of the event itself.
     */
    long timestamp;
    private final String name;

    /**
     * With the default empty name, each line has two spaces after the timestamp.
     */
    public LoggingOrderListener() {
        this("");
    }

    public LoggingOrderListener(String name) {
        this.name = name;
    }

    @Override
    public void send(String orderId, boolean isBuy, int price, int size) {
        super.send(orderId, isBuy, price, size);
        Log.info(Utils.formatNanos(timestamp) + " " + name + " Send order" + " id: " + orderId + (isBuy ? " buy" : " sell") + " price: " + price + " size:" + size);
    }

    @Override
    public void replace(String orderId, int price, int size) {
        super.replace(orderId, price, size);
        Log.info(Utils.formatNanos(timestamp) + " " + name + " Replace order id: " + orderId + " price: " + price + " size:" + size);
    }

    @Override
    public void cancel(String orderId) {
        super.cancel(orderId);
        Log.info(Utils.formatNanos(timestamp) + " " + name + " Cancel order id: " + orderId);
    }

    @Override
    public void onTrade(double price, int size, TradeInfo info) {
        super.onTrade(price, size, info);
        // Zero-size trades are still passed to the base tracker but are not logged.
        if (size > 0)
            Log.info(Utils.formatNanos(timestamp) + " " + name + " Trade "
                    + (info.isBidAggressor ? "Buy" : "Sell")
                    + " aggressor: " + info.aggressorOrderId + " passive: " + info.passiveOrderId
                    + " price: " + price + " size:" + size);
    }

    @Override
    public void onTimestamp(long l) {
        this.timestamp = l;
    }

    @Override
    public void onDepth(boolean isBid, int price, int size) {
        super.onDepth(isBid, price, size);
        Log.info(Utils.formatNanos(timestamp) + " " + name + " onDepth " + (isBid ? "Bid" : "Ask") + " price = " + price + " size = " + size);
    }
}
