/*
 * A list of chain elements that also carries the chain's start and end times, its volume and its
 * distinct prices, kept sorted. clear empties the prices along with the elements but leaves the
 * times and volume unchanged.
 */
package velox.indicators.absorption;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import velox.indicators.absorption.utils.Utils;

public class Chain<E> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;
	long startTime, endTime;
	int volume;
	final Set<Double> prices = new TreeSet<>();

	@Override
	public String toString() {
		return "Chain [startTime=" + Utils.formatTime(startTime) + ", endTime=" + Utils.formatTime(endTime) + ", volume=" + volume + "]"
				+ super.toString();
	}

	@Override
	public void clear() {
		super.clear();
		prices.clear();
	}
}
