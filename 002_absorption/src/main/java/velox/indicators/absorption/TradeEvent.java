/*
 * One trade as a custom event. Time, price, size and aggressor side are fixed when it is created.
 * maxChainSize is the only mutable field: chain marking sets it, and the detector and painter
 * compare it with the size limit.
 */
package velox.indicators.absorption;

import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEvent;

public class TradeEvent implements CustomGeneratedEvent {

	private static final long serialVersionUID = 1L;
	public final long time;
	public final double price;
	public final int size;
	public final boolean isBid;
	public int maxChainSize = 0;

	public TradeEvent(long time, double price, int size, boolean isBid) {
		this.time = time;
		this.price = price;
		this.size = size;
		this.isBid = isBid;
	}

	public TradeEvent(long time, double price, int size, boolean isBid, int maxChainSize) {
		this(time, price, size, isBid);
		this.maxChainSize = maxChainSize;
	}
	
	@Override
	public long getTime() {
		return time;
	}

	/**
	 * Builds a new event with the same values, including the current maxChainSize, instead of
	 * calling Object.clone.
	 */
	@Override
	public Object clone() {
		return new TradeEvent(time, price, size, isBid, maxChainSize);
	}

	@Override
	public String toString() {
		return "CustomTradeEvent [time=" + time + ", price= " + price + ", size=" + size + ", isBid=" + isBid + ", maxChainSize = " + maxChainSize + "]";
	}
}
