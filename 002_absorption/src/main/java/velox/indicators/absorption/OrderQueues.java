package velox.indicators.absorption;

import java.util.concurrent.ConcurrentLinkedDeque;

public class OrderQueues {

    /**
     * Concurrent deques let trades be added and removed from different threads without outside
     * locking.
     */
    final ConcurrentLinkedDeque<TradeEvent> bids = new ConcurrentLinkedDeque<>();
    final ConcurrentLinkedDeque<TradeEvent> asks = new ConcurrentLinkedDeque<>();

    /**
     * @return total queue length of bids and asks
     */
    public int size() {
        return asks.size() + bids.size();
    }

}
