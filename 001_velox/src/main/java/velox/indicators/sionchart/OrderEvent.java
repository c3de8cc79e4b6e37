package velox.indicators.sionchart;

import velox.indicators.sionchart.support.PriceLevelOrder;

/**
 * A single iceberg event. tradedSize is a snapshot of the order's traded size at the moment the
 * event is created.
 */
public class OrderEvent {
    public IcebergOrder order;
    public final OrderEventType type;
    public final long time;
    public final int price;
    public int size = 0;
    public int tradedSize;

    public OrderEvent(OrderEventType type, long time, int price, PriceLevelOrder order) {
        this.type = type;
        this.time = time;
        this.price = price;
        // The cast fails for any PriceLevelOrder that is not an IcebergOrder.
        this.order = (IcebergOrder) order;
        this.tradedSize = this.order.getTradedSize();
    }

    public OrderEvent(OrderEventType type, long time, int price, int size, PriceLevelOrder order) {
        this(type, time, price, order);
        this.size = size;
    }
}
