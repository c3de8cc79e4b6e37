/*
 * Applies each trade with a positive size to both the aggressor and the passive order, truncating
 * the price to int. An order is updated only when its id is non-null and is found in ordersById;
 * other trades change nothing.
 */
package velox.indicators.sionchart;

import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.TradeDataListener;
import velox.indicators.sionchart.support.DepthListener;

public class OrderTradeTracker extends DepthListener implements TradeDataListener {

    @Override
    public void onTrade(double price, int size, TradeInfo info) {
        if (size > 0) {
            applyTrade(info.aggressorOrderId, (int) price, size);
            applyTrade(info.passiveOrderId, (int) price, size);
        }
    }

    protected void applyTrade(String orderId, int price, int size) {
        if(orderId != null) {
            IcebergOrder order = ordersById.get(orderId);
            if(order != null) {
                order.addTrade(currentTime, price, size);
            }
        }
    }

}
