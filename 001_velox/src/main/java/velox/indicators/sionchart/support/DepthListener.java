/*
 * Builds an order book from market-by-order events. Each sent order becomes an IcebergOrder kept
 * by id and filed in the bid or ask price map, and replace and cancel later update or finish it.
 * Every event is stamped with the time last passed to onTimestamp, so timestamps must arrive
 * before the depth events they belong to.
 */
package velox.indicators.sionchart.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import velox.indicators.sionchart.IcebergOrder;
import velox.indicators.sionchart.OrderEvent;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.TimeListener;

public class DepthListener implements MarketByOrderDepthDataListener, TimeListener {
    public final TreeMap<Integer, Map<String, PriceLevelOrder>> asks = new TreeMap<>();
    /**
     * Bids sort in reverse, so the first key is the highest bid, while asks start at the lowest
     * price.
     */
    public final TreeMap<Integer, Map<String, PriceLevelOrder>> bids = new TreeMap<>(Collections.reverseOrder());
    public final Map<String, IcebergOrder> ordersById = new ConcurrentHashMap<>();
    public final List<OrderEvent> bidEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<OrderEvent> askEvents = Collections.synchronizedList(new ArrayList<>());

    public long currentTime;

    @Override
    public void send(String orderId, boolean isBuy, int price, int size) {
        ordersById.put(orderId, new IcebergOrder(orderId, isBuy, price, size, currentTime, isBuy ? bids : asks));
    }

    /**
     * The id must have been sent and not yet cancelled; DepthListeners.guard can filter out calls
     * that break this before they reach replace or cancel.
     */
    @Override
    public void replace(String orderId, int price, int size) {
        ordersById.get(orderId).update(price, size, currentTime);
    }

    @Override
    public void cancel(String orderId) {
        ordersById.remove(orderId).finish(currentTime);
    }

    @Override
    public void onTimestamp(long currentTime) {
        this.currentTime = currentTime;
    }
}
