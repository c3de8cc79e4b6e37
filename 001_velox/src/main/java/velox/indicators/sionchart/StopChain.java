/*
 * Holds one stop chain: its ordered stop events, running volume, side and summary, with helpers
 * for the volume-weighted average price and for price spread.
 */
package velox.indicators.sionchart;

import java.util.ArrayList;
import java.util.List;

public class StopChain {

    final List<OrderEvent> orders = new ArrayList<>();
    int totalVolume = 0;
    boolean bidSide;

    boolean isPending;

    IcebergAggregate summary;

    /**
     * Each added event gets the cumulative volume so far as tradedSize, e.g. sizes 3 then 5 give 3
     * and 8; bidSide keeps the last call's value.
     */
    public void addOrder(OrderEvent o, boolean bid) {
        bidSide = bid;
        synchronized (orders) {
            orders.add(o);
        }
        totalVolume += o.size;
        o.tradedSize = totalVolume;
    }

    public void updateEndVolumes() {
        if (orders.size() > 0) {
            orders.get(0).tradedSize = totalVolume;
            orders.get(orders.size() - 1).tradedSize = totalVolume;
        }
    }

    /**
     * Volume-weighted mean, e.g. 3 at 100 and 1 at 101 give 100.25; an empty chain returns 0.
     */
    public double averagePrice() {
        if (orders.size() == 1) {
            return orders.get(0).price;
        } else if (orders.size() == 0) {
            return 0;
        } else {
            double priceVolumeSum = 0;
            double volumeSum = 0;
            for (OrderEvent order : orders) {
                priceVolumeSum += order.price * order.size;
                volumeSum += order.size;
            }
            return priceVolumeSum / volumeSum;
        }
    }

    /**
     * Compares only the first and last prices.
     */
    boolean hasMultiplePrices() {
        return orders.size() > 1 && orders.get(0).price != orders.get(orders.size() - 1).price;
    }
}
