package velox.indicators.absorption;

import velox.indicators.absorption.utils.Utils;

/**
 * Contains info about a trade: the price, the time, the size and the market side
 */
public class Trade {
    final double price;
    final long time;
    final int size;
    final boolean isBid;
    /**
     * The only mutable field; all other trade data is fixed at construction.
     */
    boolean used = false;

    public Trade(double price, long time, int size, boolean isBid) {
        this.price = price;
        this.time = time;
        this.size = size;
        this.isBid = isBid;
    }

    @Override
    public String toString() {
        // Price is not included in the text.
        return "Trade [time=" + Utils.formatTime(time) + ", size=" + size + ", isBid=" + isBid + "]";
    }

}
