/*
 * Serializable value object describing one order event: the order id, event type, timestamp,
 * price, size, side and a total size. All fields are public and final except alias.
 */
package velox.indicators.sionchart.broadcast;

import java.io.Serializable;

import velox.indicators.sionchart.OrderEventType;

public class Event implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Not final: the seven-argument constructor leaves it null, and only the eight-argument
     * constructor sets it.
     */
    public String alias;
    public final String orderId;
    public final OrderEventType type;
    public final long time;
    public final int price;
    public final int size;
    public final boolean isBid;
    public final int totalSize;


    public Event(String orderId, OrderEventType type, long time, int price, int size, boolean isBid, int totalSize) {
        this.type = type;
        this.price = price;
        this.time = time;
        this.size = size;
        this.orderId = orderId;
        this.isBid = isBid;
        this.totalSize = totalSize;
    }

    public Event(String orderId, OrderEventType type, long time, int price, int size, boolean isBid, int totalSize, String alias) {
        this(orderId, type, time, price, size, isBid, totalSize);
        this.alias = alias;
    }

    @Override
    public String toString() {
        // The alias is left out of this text even when it is set.
        return "Event{" +
                "orderId=" + orderId +
                ", type=" + type +
                ", time=" + time +
                ", price=" + price +
                ", size=" + size +
                ", totalSize=" + totalSize +
                ", isBid=" + isBid +
                '}';
    }

}
