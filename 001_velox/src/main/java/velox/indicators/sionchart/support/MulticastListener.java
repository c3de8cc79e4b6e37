/*
 * Fans out market-data callbacks from one source to many receivers. Each incoming call is
 * forwarded, in list order, to every listener in the public list for that kind of data. Receivers
 * register by adding themselves to a list directly, and a receiver placed in several lists gets
 * each matching kind of call.
 */
package velox.indicators.sionchart.support;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.DepthDataListener;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;

public class MulticastListener implements DepthDataListener, MarketByOrderDepthDataListener, TimeListener, TradeDataListener {

    /**
     * Public and mutable; registering and removing listeners is done on these lists by the caller.
     */
    public final List<TimeListener> timeListeners = new ArrayList<>();
    public final List<MarketByOrderDepthDataListener> marketByOrderListeners = new ArrayList<>();
    public final List<TradeDataListener> tradeDataListeners = new ArrayList<>();
    public final List<DepthDataListener> depthListeners = new ArrayList<>();

    @Override
    public void send(String orderId, boolean isBid, int price, int size) {
        // forEach stops at the first listener that throws, so later listeners in the list miss
        // that call.
        marketByOrderListeners.forEach(l -> l.send(orderId, isBid, price, size));
    }

    @Override
    public void replace(String orderId, int price, int size) {
        marketByOrderListeners.forEach(l -> l.replace(orderId, price, size));
    }

    @Override
    public void cancel(String orderId) {
        marketByOrderListeners.forEach(l -> l.cancel(orderId));
    }

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        tradeDataListeners.forEach(l -> l.onTrade(price, size, tradeInfo));
    }

    @Override
    public void onTimestamp(long t) {
        timeListeners.forEach(l -> l.onTimestamp(t));
    }

    @Override
    public void onDepth(boolean isBid, int price, int size) {
        depthListeners.forEach(l -> l.onDepth(isBid, price, size));
    }

}
