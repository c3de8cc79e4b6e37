package velox.indicators.sionchart;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import velox.indicators.sionchart.support.PriceLevelOrder;

public class IcebergOrder extends PriceLevelOrder {

    /**
     * The average is NaN when tradedSize is 0, because the division is 0.0 / 0.
     */
    public transient Supplier<Double> averagePrice = () -> this.tradedValue / this.tradedSize;  //only used by logging tracker
    public transient Supplier<Integer> tradedSizeSupplier = () -> this.tradedSize;  //only used by logging tracker
    public boolean alerted = false;
    List<IcebergAggregate> aggregates = new LinkedList<>();

    private int tradedSize = 0;
    private double tradedValue = 0;


    public IcebergOrder(
            String orderId, boolean isBuy, final int price, final int size,
            long time,
            Map<Integer, Map<String, PriceLevelOrder>> levels
    ) {
        super(orderId, isBuy, price, size, levels);
    }

    //new iceberg by detection
    public IcebergOrder(
            IcebergOrder order,
            long time,
            Map<Integer, Map<String, PriceLevelOrder>> levels,
            List<OrderEvent> events,
            SitIndicator indicator
    ) {
        // The traded totals and the remaining size are copied from the detected order, so the
        // DETECTION event carries the volume already traded.
        super(order.orderId, order.isBuy, order.price, order.initialSize, levels, events, indicator);
        tradedSize = order.tradedSize;
        tradedValue = order.tradedValue;
        size = order.size;
        OrderEvent e = new OrderEvent(OrderEventType.DETECTION, time, price, tradedSize, this);
        this.events.add(e);
        events.add(e);
        indicator.onIcebergEvent(e);
    }

    public int getTradedSize() {
        return tradedSize;
    }

    public void addTrade(long time, int price, int size) {
        // A trade at a different price first moves the order to that price, with zero size, before
        // the trade is counted.
        if (price != this.price)
            update(price, 0, time);
        tradedSize += size;
        // price * size is computed in long, so very large products do not overflow.
        tradedValue += ((long) price * size);
        this.size -= size;
        OrderEvent e = new OrderEvent(OrderEventType.TRADE, time, price, size, this);
        events.add(e);
        // The event is added to the side's event list and reported to the indicator only when
        // sideEvents is set.
        if (sideEvents != null) {
            sideEvents.add(e);
            indicator.onIcebergEvent(e);
        }
    }

}
