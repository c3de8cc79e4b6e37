/*
 * Tracks one resting order and keeps it filed in a shared map of price levels, each an
 * insertion-ordered map from order id to order. A price change refiles the order and records a
 * MOVEMENT event, and finish unfiles it and records an EXECUTION or a CANCELLATION. When the order
 * is built with a side event list and an indicator, each event is also appended to that list and
 * passed to the indicator's onIcebergEvent.
 */
package velox.indicators.sionchart.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import velox.indicators.sionchart.OrderEvent;
import velox.indicators.sionchart.OrderEventType;
import velox.indicators.sionchart.SitIndicator;

public class PriceLevelOrder {
    protected transient SitIndicator indicator;

    public final String orderId;
    public final boolean isBuy;
    public int price;
    public int initialSize;
    public int size;
    public boolean active = true;

    /** includes move but excludes changes in size */
    public final List<OrderEvent> events = Collections.synchronizedList(new ArrayList<>());

    public final transient Map<Integer, Map<String, PriceLevelOrder>> levelsByPrice;
    public transient List<OrderEvent> sideEvents;
    /**
     * The level the order currently sits in, used by removeFromLevel.
     */
    public transient Map<String, PriceLevelOrder> priceMap;

    public PriceLevelOrder(String orderId, boolean isBuy, int price, int size,
                           Map<Integer, Map<String, PriceLevelOrder>> levelsByPrice) {
        this.orderId = orderId;
        this.isBuy = isBuy;
        this.initialSize = size;
        this.size = size;
        this.levelsByPrice = levelsByPrice;
        setPrice(price);
    }

    public PriceLevelOrder(String orderId, boolean isBuy, int price, int size,
                           Map<Integer, Map<String, PriceLevelOrder>> levelsByPrice,
                           List<OrderEvent> sideEvents, SitIndicator indicator) {
        this(orderId, isBuy, price, size, levelsByPrice);
        this.sideEvents = sideEvents;
        this.indicator = indicator;
        setPrice(price);
    }


    /**
     * The old level is left before setPrice reassigns price and priceMap, since removeFromLevel
     * uses both. A move from 100 to 101 removes the order from level 100, dropping that level if
     * it held no other order, and adds it to 101. A size of 0 leaves both size fields unchanged;
     * any other size also resets initialSize.
     */
    public void update(int price, int size, long time) {
        if (price != this.price) {
            removeFromLevel();
            setPrice(price);
            OrderEvent event = new OrderEvent(OrderEventType.MOVEMENT, time, price, this);
            events.add(event);
            if (sideEvents != null) {
                sideEvents.add(event);
                // indicator is set only by the constructor that takes sideEvents. Events are forwarded
                // only when sideEvents was supplied.
                indicator.onIcebergEvent(event);
            }
        }
        if (size != 0) {
            initialSize = size;
            this.size = size;
        }
    }

    /**
     * The event is EXECUTION when size is zero or below and CANCELLATION otherwise.
     */
    public void finish(long time) {
        removeFromLevel();
        active = false;
        OrderEvent event = new OrderEvent(
                size <= 0 ? OrderEventType.EXECUTION : OrderEventType.CANCELLATION,
                time, price, this);
        events.add(event);
        if (sideEvents != null) {
            sideEvents.add(event);
            indicator.onIcebergEvent(event);
        }
    }

    private void setPrice(int price) {
        this.price = price;
        priceMap = levelsByPrice.computeIfAbsent(price, k -> new LinkedHashMap<>());
        priceMap.put(orderId, this);
    }

    /**
     * Empty levels are removed from levelsByPrice, so every key left there holds at least one
     * order.
     */
    private void removeFromLevel() {
        priceMap.remove(orderId);
        if (priceMap.isEmpty()) {
            levelsByPrice.remove(price);
        }
    }

    /**
     * Returns the size of the latest event that is not a MOVEMENT, or 0 when there is none; the
     * list lock is held while iterating backwards.
     */
    public int getLastEventValue() {
        if (events.size() > 0) {
            synchronized (events) {
                ListIterator<OrderEvent> it = events.listIterator(events.size());
                while (it.hasPrevious()) {
                    OrderEvent event = it.previous();
                    if (event.type != OrderEventType.MOVEMENT) {
                        return event.size;
                    }
                }
            }
        }
        return 0;
    }

}
