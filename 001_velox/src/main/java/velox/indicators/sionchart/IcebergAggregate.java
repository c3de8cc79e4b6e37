/*
 * Keeps one chart marker that stands for a cluster of order events on one side. Events are folded
 * in one at a time through mergeEvent, and whole clusters through mergeAggregate. Each merge moves
 * price and time toward the incoming data by a weighted average, adds volume, and sums traded
 * sizes per event type in a private count map. buildLabel turns those types, counts, volume and
 * order set into the icon's text. prepareIcon measures that text with the painter's font to size
 * the icon. Pending data gives way to the first non-pending data merged in.
 */
package velox.indicators.sionchart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.indicators.sionchart.support.Utils;

/**
 * Aggregates order events (icebergs or stops) confined to some area on the chart
 */
public class IcebergAggregate {

	/**
	 * Weighted-average time of the merged events, shifted toward each new event rather than
	 * recomputed from all of them.
	 */
	public long time;
	public int price;
	public int totalVolume;
	public final boolean isBuy;
	/**
	 * Pending data never overrides non-pending data; the first non-pending merge clears this flag
	 * and replaces the accumulated state.
	 */
	public boolean isPending;
	public boolean isInitial;
	/**
	 * Set only by prepareIcon, to the icon width passed through the painter's pixelToTime, not to
	 * an x position.
	 */
	public long canvasX;
	public HashSet<OrderEventType> eventTypes = new HashSet<>();
	public ScreenSpaceCanvas.CanvasIcon offsetLineIcon;
	/**
	 * Fixed at construction and never changed by merges, so an aggregate started by a stop keeps
	 * stop weighting and stop label switches whatever is merged later.
	 */
	public OrderEventType mainEventType;
	public ScreenSpaceCanvas.CanvasIcon canvasIcon;
	
	private final SitIcebergPainter context;
	
	/**
	 * Sums of tradedSize per type, kept only for execution, cancellation, active and stop; trade
	 * and detection never get an entry, so their counts read as zero.
	 */
	private HashMap<OrderEventType, Integer> eventCounts = new HashMap<>();
	
	/**
	 * A set, so an order reached through several events counts once in the "/n" label suffix.
	 */
	public HashSet<IcebergOrder> orders = new HashSet<>();
	public LinkedList<StopChain> stopChains = new LinkedList<>();
	
	/**
	 * The first event fixes time, price and volume; only execution, cancellation, active and stop
	 * events seed a count, taken from tradedSize rather than size. Any type other than active
	 * or stop makes execution the main type, which picks the icon image and the number settings.
	 */
	public IcebergAggregate(OrderEvent event, boolean isBuy, boolean isPending, boolean isInitial, SitIcebergPainter context) {
		time = event.time;
		price = event.price;
		this.isPending = isPending;
		this.isInitial = isInitial;
		totalVolume = event.size;
		this.isBuy = isBuy;
		eventTypes.add(event.type);
		this.context = context;
		if (event.type == OrderEventType.EXECUTION || event.type == OrderEventType.CANCELLATION
				|| event.type == OrderEventType.ACTIVE
				|| event.type == OrderEventType.STOP) {
			eventCounts.put(event.type, event.tradedSize);
		}
		mainEventType = event.type == OrderEventType.ACTIVE || event.type == OrderEventType.STOP ?
				event.type : OrderEventType.EXECUTION;
				
		orders.add(event.order);
	}
	
	/**
	 * Merges one event; isPendingAggregate says whether the event comes from pending data, and the
	 * count, type and order updates at the end run on every path that does not return early.
	 */
	public void mergeEvent(OrderEvent event, boolean isPendingAggregate) {
		if (isPendingAggregate && !this.isPending) {
			return;
		}
		// Non-pending data replaces pending: the aggregate resets to this event's time, price and
		// volume, and the cleared sets and counts are refilled below from this event alone.
		if (this.isPending && !isPendingAggregate) {
			this.isPending = false;
			this.totalVolume = event.size;
			this.time = event.time;
			this.price = event.price;
			this.eventTypes.clear();
			this.eventCounts.clear();
			this.orders.clear();
		} else {
			// An event of size zero leaves price, time and volume untouched but still adds its
			// count, order and type below.
			if (event.size != 0) {
				if (event.type == OrderEventType.ACTIVE || event.type == OrderEventType.STOP) {
					int totalCount = eventCounts.getOrDefault(event.type, 0);
					// Price is averaged by count: with 2 counted at 100 and 3 more at 110, price
					// becomes (200 + 330) / 5 = 106, truncated. A total count of zero with
					// tradedSize zero divides by zero.
					this.price = (int) (((long) this.price * totalCount + (long) event.price * event.tradedSize)  / (totalCount + event.tradedSize));
					// Actives and stops can be calculated only through number of orders or their volumes
					if (event.type == OrderEventType.STOP) {
						long newTime = 0;
						// Stop time moves by the same count weight as price; if the product
						// overflows, newTime stays 0 and only the time update is lost.
						long timeDelta = event.time - this.time;
						try {
							newTime = (Math.multiplyExact(timeDelta, event.tradedSize)) / (totalCount + event.tradedSize);
						} catch (ArithmeticException e) {
							Utils.printWithTime("Arithmetic overflow while calculating weighted average for Icebergs on chart");
						}
						this.time += newTime;
					}
				} else {
					// Other types weight price and time by volume instead of by count; the price
					// products are taken in long, so a large volume does not overflow them.
					this.price = (int) (((long) this.price * this.totalVolume + (long) event.price * event.size) / (this.totalVolume + event.size));
					// Time moves toward the event in proportion to its volume: at 1000 with volume
					// 10, an event at 1300 of size 5 gives 300 * 5 / 15 = 100, so time becomes
					// 1100.
					long newTime = 0;
					long timeDelta = event.time - this.time;
					try {
						newTime = (Math.multiplyExact(timeDelta, event.size)) / (this.totalVolume + event.size);
					} catch (ArithmeticException e) {
						Utils.printWithTime("Arithmetic overflow while calculating weighted average for Icebergs on chart");
					}
					this.time += newTime;
				}
				// Volume is added after both averages, since they need the old total as the weight
				// of the existing data.
				this.totalVolume += event.size;
			}
		}
		if (event.type == OrderEventType.EXECUTION || event.type == OrderEventType.CANCELLATION
				|| event.type == OrderEventType.ACTIVE 
				|| event.type == OrderEventType.STOP) {
			int currentCount = eventCounts.getOrDefault(event.type, 0);
			eventCounts.put(event.type, currentCount + event.tradedSize);
		}
		orders.add(event.order);
		eventTypes.add(event.type);
	}
	
	public void mergeAggregate(IcebergAggregate aggregate) {
		// Same precedence as in mergeEvent: a pending aggregate never overrides a non-pending one.
		if (aggregate.isPending && !this.isPending) {
			return;
		}
		if (this.isPending && !aggregate.isPending) {
			this.isPending = false;
			this.time = aggregate.time;
			this.price = aggregate.price;
			this.totalVolume = aggregate.totalVolume;
			// These assignments take over the other aggregate's set and map objects themselves, so
			// the two share them afterwards; stopChains is not taken over because of the return.
			this.eventTypes = aggregate.eventTypes;
			this.eventCounts = aggregate.eventCounts;
			this.orders = aggregate.orders;
			return;
		} else {
			// Weighting follows this aggregate's main type: stop and active aggregates weight by
			// their counts of that type, others by total volume.
			if (mainEventType == OrderEventType.ACTIVE || mainEventType == OrderEventType.STOP) {
				int totalCount = eventCounts.getOrDefault(mainEventType, 0);
				int totalCountB = aggregate.eventCounts.getOrDefault(mainEventType, 0);
				this.price = (int) (((long) this.price * totalCount + (long) aggregate.price * totalCountB) / (totalCount + totalCountB));
				if (mainEventType == OrderEventType.STOP) {
					long newTime = 0;
					long timeDelta = aggregate.time - this.time;
					try {
						newTime = (Math.multiplyExact(timeDelta, totalCountB)) / (totalCount + totalCountB);
					} catch (ArithmeticException e) {
						Utils.printWithTime("Arithmetic overflow while calculating weighted average for Icebergs on chart");
					}
					this.time += newTime;
				}
			} else {
				// Only this branch unions the event types; for stop and active aggregates, types
				// found only in the argument are left out, and the count loop below skips them
				// too.
				this.eventTypes.addAll(aggregate.eventTypes);
				// Two zero-volume aggregates keep this aggregate's price and time, avoiding a
				// division by zero.
				if (totalVolume + aggregate.totalVolume > 0) {
					this.price = (int) (((long) this.price * this.totalVolume + (long) aggregate.price
							* aggregate.totalVolume) / (this.totalVolume + aggregate.totalVolume));
					long newTime = 0;
					long timeDelta = aggregate.time - this.time;
					try {
						newTime = (Math.multiplyExact(timeDelta, aggregate.totalVolume))
								/ (this.totalVolume + aggregate.totalVolume);
					} catch (ArithmeticException e) {
						Utils.printWithTime("Arithmetic overflow while calculating weighted average for Icebergs on chart");
					}
					this.time += newTime;
				}
			}
		}
		totalVolume += aggregate.totalVolume;
		// Counts are summed per type in this aggregate's set, using zero for any type the argument
		// lacks.
		for (OrderEventType type : eventTypes) {
			int currentCount = eventCounts.getOrDefault(type, 0);
			int currentCountB = aggregate.eventCounts.getOrDefault(type, 0);
			eventCounts.put(type, currentCountB + currentCount);
		}
		orders.addAll(aggregate.orders);
		stopChains.addAll(aggregate.stopChains);
	}
	
	/**
	 * Sums the counts of all types, so executions, cancellations, actives and stops can add into
	 * one number.
	 */
	public int totalCount() {
		int total = 0;
		for (Integer value : this.eventCounts.values()) {
			total += value;
		}
		return total;
	}
	
	public ScreenSpaceCanvas.CanvasIcon getCanvasIcon() {
		return canvasIcon;
	}
	
	public void setCanvasIcon(ScreenSpaceCanvas.CanvasIcon icon) {
		this.canvasIcon = icon;
	}
	
	/**
	 * With execution counted 3 and cancellation 2, letters and totals on and aggregateEC off, the
	 * label is "E:3/C:2"; with aggregateEC on it is "E:5". aggregateEC is read from the painter's
	 * settings, not from the argument.
	 */
	public String buildLabel(SitIndicatorSettings settings) {
		String label = "";
		// Active and stop have no letter; with letters shown, an unlisted type returns null
		// instead of a label.
		if (eventTypes.size() == 1) {
			OrderEventType eventType = eventTypes.iterator().next();
			if (settings.showLetters) {
				switch (eventType) {
				case TRADE:
					label = "T";
					break;
				case DETECTION:
					label = "D";
					break;
				case EXECUTION:
					label = "E";
					break;
				case CANCELLATION:
					label = "C";
					break;
				case ACTIVE:
					break;
				case STOP:
					break;
				default:
					return null;
				}
			}
			// Totals for a single type cover execution, cancellation and active, with the colon
			// only after a letter, so an active aggregate shows its count alone; stops use their
			// own showStopsTotals switch.
			if (settings.showTotals && eventType != OrderEventType.TRADE 
						&& eventType != OrderEventType.DETECTION && eventType != OrderEventType.STOP) {
				if (settings.showLetters && eventType != OrderEventType.ACTIVE) {
					label += ":";
				}
				label += eventCounts.getOrDefault(eventType, 0);
			} else if (settings.showStopsTotals && eventType == OrderEventType.STOP) {
				label += eventCounts.getOrDefault(eventType, 0);
			}
		} else if (eventTypes.contains(OrderEventType.EXECUTION) && !eventTypes.contains(OrderEventType.CANCELLATION)) {
			if (settings.showLetters) {
				label += "E";
			}
			if (settings.showTotals) {
				if (settings.showLetters) {
					label += ":";
				}
				label += eventCounts.getOrDefault(OrderEventType.EXECUTION, 0);
			}
		} else if (context.settings.aggregateEC && eventTypes.contains(OrderEventType.EXECUTION) && eventTypes.contains(OrderEventType.CANCELLATION)) {
			if (settings.showLetters) {
				label += "E";
			}
			if (settings.showTotals) {
				if (settings.showLetters) {
					label += ":";
				}
				label += eventCounts.getOrDefault(OrderEventType.EXECUTION, 0) + eventCounts.getOrDefault(OrderEventType.CANCELLATION, 0);
			}
		} else if (eventTypes.contains(OrderEventType.EXECUTION) && eventTypes.contains(OrderEventType.CANCELLATION)) {
			if (settings.showLetters) {
				label += "E";
			}
			if (settings.showTotals) {
				if (settings.showLetters) {
					label += ":";
				}
				label += eventCounts.getOrDefault(OrderEventType.EXECUTION, 0);
			}
			if (settings.showLetters || settings.showTotals) {
				label += "/";
			}
			if (settings.showLetters) {
				label += "C";
			}
			if (settings.showTotals) {
				if (settings.showLetters) {
					label += ":";
				}
				label += eventCounts.getOrDefault(OrderEventType.CANCELLATION, 0);
			}
		} else if (eventTypes.contains(OrderEventType.CANCELLATION)) {
			if (settings.showLetters) {
				label += "C";
			}
			if (settings.showTotals) {
				if (settings.showLetters) {
					label += ":";
				}
				label += eventCounts.getOrDefault(OrderEventType.CANCELLATION, 0);
			}
		} else if (eventTypes.contains(OrderEventType.TRADE) && settings.showLetters) {
			label += "T";
		} else if (eventTypes.contains(OrderEventType.DETECTION) && settings.showLetters) {
			label += "D";
		} else if (eventTypes.contains(OrderEventType.STOP)) {
			label += eventCounts.getOrDefault(OrderEventType.STOP, 0);
		}
		
		// The volume suffix needs no execution, cancellation or stop event and a nonzero volume,
		// e.g. a trade-only aggregate of volume 40 with letters on reads "T(40)".
		if (settings.showEventVolumes) {
			if (!eventTypes.contains(OrderEventType.EXECUTION) 
					&& !eventTypes.contains(OrderEventType.CANCELLATION)
					&& !eventTypes.contains(OrderEventType.STOP) && totalVolume != 0) {
				label += "(" + totalVolume + ")";
			}
		}
		
		// The "/n" suffix needs more than one distinct order, under the stop or iceberg switch
		// picked by the main type.
		if ((mainEventType == OrderEventType.STOP && settings.showStopsNumber || 
				(mainEventType != OrderEventType.STOP 
				&& settings.showIcebergsNumber))
				&& orders.size() > 1) {
			label += "/" + orders.size();
		}

		return label;
	}
	
	/**
	 * Image width (when that kind is shown) plus label width plus 7 pixels is scaled to the
	 * configured icon height by the image's aspect ratio: a 20x20 image with text 30 wide and
	 * height 17 gives width 57, ratio 2.85, icon 48 pixels. The map needs the STOP or EXECUTION
	 * image that the main type selects.
	 */
	void prepareIcon(Map<OrderEventType, ScreenSpaceCanvas.PreparedImage> images) {
		String label = buildLabel(context.settings);
		BufferedImage image;
		if (this.mainEventType == OrderEventType.STOP) {
			image = images.get(OrderEventType.STOP).getReadOnlyImage();
		} else {
			image = images.get(OrderEventType.EXECUTION).getReadOnlyImage();
		}
		int textWidth = 0;
		// A Graphics2D on the image only supplies font metrics and is disposed right after
		// measuring.
		if (label.length() > 0) {
			Graphics2D g2d = image.createGraphics();
			g2d.setFont(context.font);
			textWidth = g2d.getFontMetrics().stringWidth(label);
			g2d.dispose();
		}
		// When the kind is hidden only text and padding count, but the ratio still uses the image
		// height.
		int imageWidth = 0;
		if ((mainEventType == OrderEventType.STOP && context.settings.showStops) || (mainEventType != OrderEventType.STOP && context.settings.showIcebergs)) {
			imageWidth = image.getWidth();
		}
		int width = imageWidth + textWidth + 7;
		double aspectRatio = width / ((double) image.getHeight());
		int iconHeight;
		if (mainEventType == OrderEventType.STOP) {
			iconHeight = context.settings.stopsIconsHeight;
		} else {
			iconHeight = context.settings.icebergsIconsHeight;
		}
		int iconWidth = (int) (aspectRatio * iconHeight);
		canvasX = context.pixelToTime(iconWidth);
	}
	
}
