/*
 * Builds the iceberg, stop and aggregation-line icons drawn on a heatmap canvas and a
 * right-of-timeline canvas. The platform callbacks record the view geometry: pixel sizes, the
 * visible time window and the price height. recalculateIconSizes turns that geometry into icon
 * heights in price units. onMoveEnd removes every icon it added last time and rebuilds the lists
 * from the trackers under each collection's lock. Detection icons must be built before the
 * unaggregated line pass, because that pass reads and then clears the per-order aggregates links.
 * Labels are composed and scaled in withLabel, and lines stretch small cached color images over
 * data boxes.
 */
package velox.indicators.sionchart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.UIManager;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeCoordinateBase;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.PreparedImage;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativeDataHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativeDataVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativePixelHorizontalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativePixelVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory.ScreenSpaceCanvasType;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpacePainterAdapter;
import velox.api.layer1.simplified.Api;
import velox.indicators.sionchart.support.ImageUtils;

/**
 * Implements the painter adapter, so geometry changes and move-end events arrive as callbacks; the
 * fields they write are read on the next rebuild.
 */
class SitIcebergPainter implements ScreenSpacePainterAdapter {

	/**
	 * Bound for each color image cache: on a miss with the map already at this size, the whole map
	 * is cleared rather than one entry evicted.
	 */
	private final static int MAX_CACHE_SIZE = 7;

	private final Api api;

	private final ScreenSpaceCanvas heatmapCanvas;
	private final ScreenSpaceCanvas rightOfTimelineCanvas;

	private final IcebergTracker icebergTracker;
	private final StopChainTracker stopChainTracker;

	/**
	 * Keyed by event type; the hidden maps come from the indicator and are used for pending
	 * aggregates.
	 */
	private final Map<OrderEventType, PreparedImage> bidImages;
	private final Map<OrderEventType, PreparedImage> askImages;
	private final Map<OrderEventType, PreparedImage> hiddenBidImages;
	private final Map<OrderEventType, PreparedImage> hiddenAskImages;

	final SitIndicatorSettings settings;

	/**
	 * Times drawn as lines spanning the full pixel height; reads lock on the list itself.
	 */
	private final List<Long> aggregationLines;

	int heatmapPixelsWidth;
	int heatmapPixelsHeight;
	int rightOfTimelineWidth;

	/**
	 * Icons whose time falls outside heatmapTimeLeft to heatmapTimeLeft + heatmapActiveTimeWidth
	 * are skipped or clipped.
	 */
	long heatmapTimeLeft;
	long heatmapActiveTimeWidth;
	long heatmapFullTimeWidth;

	/**
	 * Icon heights in price units, set by recalculateIconSizes and used as merge distances.
	 */
	int icebergIconsPriceHeight;
	int stopIconsPriceHeight;
	int heatmapPriceHeight;

	Font font;
	
	/**
	 * Last y2 passed to getStrokeImage; a change clears the stroke cache, since that cache is
	 * keyed by color only.
	 */
	private int strokeWidth;


	/**
	 * Icons currently on each canvas, kept so onMoveEnd removes exactly what it added.
	 */
	private final List<CanvasIcon> rightOfTimelineIcons = new ArrayList<>();

	private final List<CanvasIcon> icons = new ArrayList<>();

	private final HashMap<Color, PreparedImage> imageCache = new HashMap<>();
	private final HashMap<Color, PreparedImage> strokeImageCache = new HashMap<>();
	private final SitIndicator sitIndicator;


	/**
	 * updateFont runs before onMoveEnd because labels need the font. The first rebuild runs before
	 * any geometry callback, so the time window still has zero width.
	 */
	public SitIcebergPainter(Api api, ScreenSpaceCanvasFactory canvasFactory, IcebergTracker icebergTracker,
			StopChainTracker stopChainTracker, List<Long> aggregationLines, Map<OrderEventType, PreparedImage> bidImages,
			Map<OrderEventType, PreparedImage> askImages,
			SitIndicator sitIndicator) {
		super();
		this.api = api;
		heatmapCanvas = canvasFactory.createCanvas(ScreenSpaceCanvasType.HEATMAP);
		rightOfTimelineCanvas = canvasFactory.createCanvas(ScreenSpaceCanvasType.RIGHT_OF_TIMELINE);
		this.icebergTracker = icebergTracker;
		this.stopChainTracker = stopChainTracker;
		this.bidImages = bidImages;
		this.askImages = askImages;
		this.hiddenBidImages = sitIndicator.buyHiddenIcons;
		this.hiddenAskImages = sitIndicator.sellHiddenIcons;
		this.sitIndicator = sitIndicator;
		settings = sitIndicator.getSettings();
		this.aggregationLines = aggregationLines;
		updateFont();
		onMoveEnd();
	}

	@Override
	public void onHeatmapFullPixelsWidth(int currentWidth) {
		// Only stored here; read by the right-of-timeline guard in onMoveEnd and by pixelToTime.
		heatmapPixelsWidth = currentWidth;
	}

	@Override
	public void onHeatmapPixelsHeight(int pixelsHeight) {
		// Both heights feed recalculateIconSizes, which waits until both are nonzero.
		heatmapPixelsHeight = pixelsHeight;

		recalculateIconSizes();
	}
	
	@Override
	public void onHeatmapPriceHeight(long priceHeight) {
		heatmapPriceHeight = (int)priceHeight;
		
		recalculateIconSizes();
	}

	@Override
	public void onHeatmapTimeLeft(long timeLeft) {
		heatmapTimeLeft = timeLeft;
	}

	@Override
	public void onHeatmapActiveTimeWidth(long activeTimeWidth) {
		heatmapActiveTimeWidth = activeTimeWidth;
	}

	@Override
	public void onHeatmapFullTimeWidth(long fullTimeWidth) {
		heatmapFullTimeWidth = fullTimeWidth;
	}

	@Override
	public synchronized void onMoveEnd() {

		for (CanvasIcon icon : rightOfTimelineIcons) {
			rightOfTimelineCanvas.removeShape(icon);
		}
		rightOfTimelineIcons.clear();

		// Active icebergs go on the right strip only when that strip is narrower than the full
		// heatmap width.
		if (settings.showIcebergs && settings.showActive && rightOfTimelineWidth < heatmapPixelsWidth) {
			rightOfTimelineIcons.addAll(buildIcebergIcons());
			
			for (CanvasIcon icon : rightOfTimelineIcons) {
				rightOfTimelineCanvas.addShape(icon);
			}
		}

		for (CanvasIcon icon : icons) {
			heatmapCanvas.removeShape(icon);
		}
		icons.clear();
		if (settings.showIcebergs) {
			if (settings.showDetection || settings.showTrades || settings.showExecution || settings.showCancellation) {
				// Each tracker collection is locked only while its icons are built. The merge
				// loops below change aggregates on the orders, so they must not run against a
				// changing list.
				synchronized(icebergTracker.bidEvents) {
					icons.addAll(buildDetectionIcons(icebergTracker.bidEvents, true));
				}
				synchronized(icebergTracker.askEvents) {
					icons.addAll(buildDetectionIcons(icebergTracker.askEvents, false));
				}
			}
			// buildUnaggregatedIcebergIcons reads, and then clears, the aggregates links that the
			// detection pass just filled. It must therefore run after the detection icons are
			// built.
			synchronized(icebergTracker.ordersById) {
				icons.addAll(buildUnaggregatedIcebergIcons(icebergTracker.ordersById.values()));
			}
		}
		if (settings.showStops) {
			synchronized (stopChainTracker.stopChains) {
				icons.addAll(buildStopIcons(stopChainTracker.stopChains));
			}
		}
		if (settings.showAggregationLines) {
			synchronized (aggregationLines) {
				icons.addAll(buildAggregationLineIcons(aggregationLines));
			}
		}
		
		for (CanvasIcon icon : icons) {
			heatmapCanvas.addShape(icon);
		}
		
		// Runs after this pass has reset the pending flags on the stop chains and aggregates.
		if (settings.stopsAutoThreshold || settings.stopsAlertAutoThreshold) {
		    sitIndicator.checkStops(false);
		}

		if (settings.icebergsAutoThreshold || settings.icebergsAlertAutoThreshold) {
		    sitIndicator.checkIcebergs(false);
		}
	}

	/**
	 * Multiplies before dividing to keep precision: with 60000 time units over 600 pixels, pixel
	 * 150 gives 60000 * 150 / 600 = 15000.
	 */
	public long pixelToTime(int pixelCoordinate) {
		return heatmapFullTimeWidth * pixelCoordinate / heatmapPixelsWidth;
	}
	
	public void recalculateIconSizes() {
		if (heatmapPixelsHeight == 0 || heatmapPriceHeight == 0) {
			return;
		}
		
		// Example: a 20 px icon with 100 price levels over 800 px gives 20*100/800 + 1 = 3. With
		// 10 levels it gives 0 + 1 = 1, so the merge test still matches equal prices.
		this.icebergIconsPriceHeight = settings.icebergsIconsHeight * heatmapPriceHeight / heatmapPixelsHeight + 1;
		this.stopIconsPriceHeight = settings.stopsIconsHeight * heatmapPriceHeight / heatmapPixelsHeight + 1;
	}

	/**
	 * Right-strip icon: it runs from pixel zero to the image width, is centered vertically on the
	 * price, and is stored on the aggregate.
	 */
	private CanvasIcon createAggregatedIcon(IcebergAggregate iceberg) {
		// isBuy picks the bid images, and isPending picks the faded image set. Hidden
		// icons are drawn from the same images, only with a transparent background.
		Map<OrderEventType, PreparedImage> icons = iceberg.isBuy ? (iceberg.isPending ? hiddenBidImages : bidImages) : (iceberg.isPending ? hiddenAskImages : askImages);
		
		// The ACTIVE image is used whatever the aggregate's mainEventType is.
		PreparedImage image = icons.get(OrderEventType.ACTIVE);

		image = withLabel(image, iceberg.buildLabel(settings), iceberg.isBuy, iceberg.mainEventType == OrderEventType.STOP, iceberg.isPending);

		BufferedImage i = image.getReadOnlyImage();
		
		CompositeHorizontalCoordinate hLeft = new CompositeHorizontalCoordinate(CompositeCoordinateBase.PIXEL_ZERO, 0, 0);
		CompositeVerticalCoordinate vTop = new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, -i.getHeight()/2, iceberg.price);
		CompositeHorizontalCoordinate hRight = new CompositeHorizontalCoordinate(CompositeCoordinateBase.PIXEL_ZERO, i.getWidth(), 0);
		CompositeVerticalCoordinate vBottom = new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, i.getHeight()/2, iceberg.price);

		CanvasIcon icon = new CanvasIcon(image, hLeft, vTop, hRight, vBottom);

		iceberg.setCanvasIcon(icon);
		
		return icon;
	}

	/**
	 * Only active orders count here, and only aggregates on the same side within
	 * icebergIconsPriceHeight merge. The break right after remove keeps the for-each from running
	 * on a list it has just changed. The do-while then rescans with the survivor as the candidate
	 * until a scan finds nothing to merge.
	 */
	private Collection<? extends CanvasIcon> buildIcebergIcons() {
		ArrayList<CanvasIcon> icons = new ArrayList<>();
		ArrayList<IcebergAggregate> aggregates = new ArrayList<>();
		// Every active order gets a new aggregate that is linked through aggregates before any
		// merging. The merge loop then moves those links onto the aggregate that survives.
		for (IcebergOrder order : icebergTracker.ordersById.values()) {

			if (order.active) {

				// Example: with icebergsThreshold 100 and the threshold applied to active orders,
				// a traded size of 40 makes the aggregate pending.
				boolean pending = settings.applyThresholdToActive && order.getTradedSize() < settings.icebergsThreshold;
				OrderEvent oe = new OrderEvent(OrderEventType.ACTIVE, 0, order.price, order.getTradedSize(), order);
				IcebergAggregate iceberg = new IcebergAggregate(oe, order.isBuy, pending, true, this);
				aggregates.add(iceberg);
				order.aggregates.add(iceberg);

				if (!settings.icebergsNotAggregated) {

					boolean found = false;
					do {
						found = false;
						for (IcebergAggregate ia : aggregates) {

							if (iceberg != ia
									&& iceberg.isBuy == ia.isBuy
									&& Math.abs(iceberg.price - ia.price) < icebergIconsPriceHeight) {

								found = true;

								ia.mergeAggregate(iceberg);

								aggregates.remove(iceberg);
								for (IcebergOrder o : ia.orders) {
									o.aggregates.remove(iceberg);
									if (!o.aggregates.contains(ia)) {
										o.aggregates.add(ia);
									}
								}
								iceberg = ia;
								break;
							}
						}
					} while (found);
				}
			}
		}
		for (IcebergAggregate iceberg : aggregates) {
			// A second threshold, applied after merging, compares the merged aggregate's
			// totalCount with icebergsAggThreshold.
			if (settings.applyThresholdToActive && iceberg.totalCount() < settings.icebergsAggThreshold) {
				iceberg.isPending = true;
			}
			// Pending aggregates are drawn only when hidden icons are enabled.
			if (!iceberg.isPending || settings.icebergsShowHiddenIcons) {					
			icons.add(createAggregatedIcon(iceberg));
			}
		}
		return icons;
	}

	/**
	 * Chooses for each order whether to draw its price path. An active order is drawn when the
	 * threshold does not apply to active orders. A traded size below icebergsThreshold hides it,
	 * and one at or above icebergsAggThreshold shows it. Between the two, it is drawn only if a
	 * linked aggregate is not pending. Example: with thresholds 50 and 200, a traded size of 120
	 * depends on the links.
	 */
	private Collection<? extends CanvasIcon> buildUnaggregatedIcebergIcons(
			Collection<IcebergOrder> icebergOrders) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();
		for (IcebergOrder iceberg : icebergOrders) {
			boolean active = false;
			if (iceberg.active && !settings.applyThresholdToActive) {
				active = true;
			}
			else if (iceberg.getTradedSize() < settings.icebergsThreshold) {
				active = false;
			}
			else if (iceberg.getTradedSize() >= settings.icebergsAggThreshold) {
				active = true;
			}
			else if (!iceberg.aggregates.isEmpty()) {				
				for (IcebergAggregate m : iceberg.aggregates) {
					if (!m.isPending) {
						active = true;
						break;
					}
				}
			}
			
			if (active) {
				icons.addAll(buildIcebergLineIcons(iceberg));
			}
			// aggregates is filled fresh on every rebuild, so it is cleared here after use to avoid
			// links piling up between passes.
			if (!iceberg.aggregates.isEmpty()) {
				iceberg.aggregates.clear();
			}
		}
		return icons;
	}

	/**
	 * Joins consecutive events with a horizontal segment at the previous price, plus a vertical
	 * one at each MOVEMENT event. An active order also gets a trailing segment to the provider's
	 * current time. Segments outside the window come back null and are dropped.
	 */
	private Collection<? extends CanvasIcon> buildIcebergLineIcons(IcebergOrder iceberg) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();
		OrderEvent prev = null;
		synchronized (iceberg.events) {
			for (OrderEvent oe : iceberg.events) {
				if (prev != null) {
					CanvasIcon hl = createLineIcon(prev.time, prev.price, oe.time, prev.price, iceberg.isBuy
							? settings.icebergsBidColor : settings.icebergsAskColor, 0, settings.icebergsOrderLineWidth);
					if (hl != null) {
						icons.add(hl);
					}
					if (oe.type == OrderEventType.MOVEMENT) {
						CanvasIcon vl = createLineIcon(oe.time, prev.price, oe.time, oe.price, iceberg.isBuy
										? settings.icebergsBidColor : settings.icebergsAskColor, 0, settings.icebergsOrderLineWidth);
						if (vl != null) {
							icons.add(vl);
						}
					}
				}
				prev = oe;
			}

		}
		if (iceberg.active) {
			if (prev != null) {
				CanvasIcon hl = createLineIcon(prev.time, prev.price, api.getProvider().getCurrentTime(), prev.price, iceberg.isBuy
						? settings.icebergsBidColor : settings.icebergsAskColor, 0, settings.icebergsOrderLineWidth);
				if (hl != null) {
					icons.add(hl);
				}
			}
		}
		return icons;
	}

	/**
	 * Same walk as the iceberg lines, except that a vertical segment is added at every step, not
	 * only at movements.
	 */
	private Collection<? extends CanvasIcon> buildStopLineIcons(StopChain stop) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();
		OrderEvent prev = null;
		synchronized (stop.orders) {
			for (OrderEvent oe : stop.orders) {
				if (prev != null) {
					CanvasIcon hl = createLineIcon(prev.time, prev.price, oe.time, prev.price, stop.bidSide
							? settings.stopsBidColor : settings.stopsAskColor, 0, settings.stopsOrderLineWidth);
					if (hl != null) {
						icons.add(hl);
					}
					CanvasIcon vl = createLineIcon(oe.time, prev.price, oe.time, oe.price, stop.bidSide
							? settings.stopsBidColor : settings.stopsAskColor, 0, settings.stopsOrderLineWidth);
					if (vl != null) {
						icons.add(vl);
					}			
				}
				prev = oe;
			}
		}
		return icons;
	}

	/**
	 * Keeps only events inside the visible window whose type is enabled. Each event gets an
	 * aggregate linked to its order, and then aggregates that are close in time and price merge.
	 */
	private Collection<? extends CanvasIcon> buildDetectionIcons(List<OrderEvent> list, boolean isBuy) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();

		// Length of the offset line: with offset 30 and height 20 this is 30 - 10 = 20, while
		// offset 5 gives -5, clamped to 0.
		int shift = settings.icebergsIconsOffset - settings.icebergsIconsHeight / 2;
		if (shift < 0) {
			shift = 0;
		}

		List<IcebergAggregate> aggregates = new ArrayList<>();

		for (OrderEvent oe : list) {
			if (oe.time < heatmapTimeLeft || oe.time > heatmapTimeLeft + heatmapActiveTimeWidth) {
				continue;
			}
			if (!(oe.type == OrderEventType.DETECTION && settings.showDetection
					|| oe.type == OrderEventType.EXECUTION && settings.showExecution
					|| oe.type == OrderEventType.CANCELLATION && settings.showCancellation
					|| oe.type == OrderEventType.TRADE && settings.showTrades)) {
				continue;
			}

			// An active order is pending here only when the threshold applies to active orders.
			boolean pending = oe.order.getTradedSize() < settings.icebergsThreshold && (!oe.order.active || settings.applyThresholdToActive);
			IcebergAggregate m = new IcebergAggregate(oe, isBuy, pending, false, this);
			aggregates.add(m);
			oe.order.aggregates.add(m);

			// Called before the merge test, which reads canvasX from both aggregates, and again on
			// each survivor after a merge.
			m.prepareIcon(isBuy ? bidImages : askImages);

			// icon aggregation
			if (!settings.icebergsNotAggregated) {

				boolean found = false;
				do {
					found = false;
					for (IcebergAggregate m1 : aggregates) {

						if (m == m1) {
							continue;
						}

						// Multipliers are in tenths: with canvasX values 40 and 60 and a
						// multiplier of 15, the limit is 50*15/10 = 75. The difference is signed,
						// so a negative value passes this test.
						if (m.time - m1.time >= (m1.canvasX + m.canvasX) / 2L * settings.icebergsTimeAreaMultiplier / 10L) {
							continue;
						}
						// Example: price height 3 with a multiplier of 15 gives 3*15/10 = 4, so
						// prices less than 4 apart merge.
						if (Math.abs(m.price - m1.price) >= icebergIconsPriceHeight * settings.icebergsPriceAreaMultiplier / 10) {
							continue;
						}

						found = true;

						m1.mergeAggregate(m);

						aggregates.remove(m);
						for (IcebergOrder o : m1.orders) {
							o.aggregates.remove(m);
							if (!o.aggregates.contains(m1)) {
								o.aggregates.add(m1);
							}
						}

						m = m1;
						m.prepareIcon(isBuy ? bidImages : askImages);
						break;
					}
				} while (found);
			}
		}

		addAggregatedIcons(icons, aggregates, shift, settings.icebergsAggThreshold, settings.icebergsShowHiddenIcons);
		return icons;
	}

	/**
	 * Anchors each chain at its last event, so every chain must hold at least one event. The
	 * pending result of aggregation is pushed back onto the chains before their lines are drawn.
	 */
	private Collection<? extends CanvasIcon> buildStopIcons(List<StopChain> list) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();

		int shift = settings.stopsIconsOffset - settings.stopsIconsHeight / 2;
		if (shift < 0) {
			shift = 0;
		}

		List<IcebergAggregate> aggregates = new ArrayList<>();

		for (StopChain sc : list) {
			OrderEvent oe = sc.orders.get(sc.orders.size() - 1);

			// isPending is reset on every rebuild. Chains under the stop threshold, or single-price
			// chains when only multi-price chains are shown, do not draw lines.
			sc.isPending = sc.totalVolume < settings.stopsThreshold || (settings.showOnlyStopsTBPL && !sc.hasMultiplePrices());

			if (oe.time < heatmapTimeLeft || oe.time > heatmapTimeLeft + heatmapActiveTimeWidth) {
				continue;
			}

			IcebergAggregate m = new IcebergAggregate(oe, sc.bidSide, sc.isPending, false, this);
			m.stopChains.add(sc);

			aggregates.add(m);
			// Points to the aggregate holding this chain; it is repointed on merges and cleared
			// after use below.
			sc.summary = m;

			m.prepareIcon(m.isBuy ? bidImages : askImages);

			// icon aggregation
			if (!settings.stopsNotAggregated) {

				boolean found = false;
				do {
					found = false;
					for (IcebergAggregate m1 : aggregates) {
						// Only stops on the same side are merged.
						if (sc.bidSide != m1.isBuy) {
							continue;
						}

						if (m == m1) {
							continue;
						}

						if (m.time - m1.time >= (m1.canvasX + m.canvasX) / 2L * settings.stopsTimeAreaMultiplier / 10L) {
							continue;
						}
						if (Math.abs(m.price - m1.price) >= stopIconsPriceHeight * settings.stopsPriceAreaMultiplier / 10) {
							continue;
						}

						found = true;

						m1.mergeAggregate(m);

						aggregates.remove(m);
						// Chains of the absorbed aggregate now report the survivor as their
						// summary.
						for (StopChain st : m.stopChains) {
							st.summary = m1;
						}

						m = m1;
						m.prepareIcon(m.isBuy ? bidImages : askImages);
						break;
					}
				} while (found);
			}
		}

		addAggregatedIcons(icons, aggregates, shift, settings.stopsAggThreshold, settings.stopsShowHiddenIcons);
		
		// Chains inside the window take on their aggregate's pending flag. Chains outside it have
		// no summary and are compared with stopsAggThreshold directly. Example: a chain above
		// stopsThreshold whose aggregate count is below stopsAggThreshold becomes pending and
		// draws no lines.
		for (StopChain stop : list) {
			
			if (stop.summary != null) {
				if (!stop.isPending) {
					stop.isPending = stop.summary.isPending;
				}
				// Cleared so the next rebuild starts without stale links.
				stop.summary = null;
			} else if (stop.totalVolume < settings.stopsAggThreshold) {
				stop.isPending = true;
			}
			
			if (!stop.isPending) {
		        icons.addAll(buildStopLineIcons(stop));
			}
		}
		
		return icons;
	}

	/**
	 * Each time becomes a one-pixel-wide line at that single time.
	 */
	private Collection<? extends CanvasIcon> buildAggregationLineIcons(List<Long> list) {
		ArrayList<CanvasIcon> icons = new ArrayList<>();
		for (Long l : list) {
			CanvasIcon hl = createHorizontalLineIcon(l, l, settings.aggregationLineColor, 1);
			if (hl != null) {
				icons.add(hl);
			}
		}
		return icons;
	}

	/**
	 * With a positive count the count is compared; with a zero count the total volume is. With
	 * threshold 3, a count of 2 is pending; a count of 0 with volume 5 is not. A threshold of 0
	 * turns the check off. Each drawn aggregate adds two icons, an offset line and a label.
	 */
	private void addAggregatedIcons(ArrayList<CanvasIcon> icons, List<IcebergAggregate> aggregates, int shift,
			int threshold, boolean showHidden) {
		for (IcebergAggregate m : aggregates) {
			
			if (!m.isPending && threshold > 0) {
				int count = m.totalCount();
				if (0 < count && count < threshold || count == 0 && m.totalVolume < threshold) {
					m.isPending = true;
				}
				
			}
			if (!m.isPending || showHidden) {
				m.offsetLineIcon = createOffsetLineIcon(m, shift);
				icons.add(m.offsetLineIcon);
				m.canvasIcon = createLabelIcon(m);
				icons.add(m.canvasIcon);
			}
		}
	}
	
	/**
	 * Centers the label on the aggregate's time and shifts it by the configured offset. The signs
	 * match createOffsetLineIcon: with offset 30 and height 20 the line covers 20 px from the
	 * price, and the label spans 20 to 40 px, so the line ends at its edge.
	 */
	private CanvasIcon createLabelIcon(IcebergAggregate m) {

		if (m.time < heatmapTimeLeft || m.time > heatmapTimeLeft + heatmapActiveTimeWidth) {
			return null;
		}
		
		Map<OrderEventType, PreparedImage> icons = m.isBuy ? (m.isPending ? hiddenBidImages : bidImages) : (m.isPending ? hiddenAskImages : askImages);

		PreparedImage image = icons.get(m.mainEventType);

		image = withLabel(image, m.buildLabel(settings), m.isBuy, m.mainEventType == OrderEventType.STOP, m.isPending);

		BufferedImage i = image.getReadOnlyImage();

		// default shift
		int shift = m.mainEventType == OrderEventType.STOP ? (m.isBuy ? settings.stopsIconsOffset : -settings.stopsIconsOffset)
				: (m.isBuy ? -settings.icebergsIconsOffset : settings.icebergsIconsOffset);

		
		CompositeHorizontalCoordinate hLeft = new CompositeHorizontalCoordinate(CompositeCoordinateBase.DATA_ZERO, -i.getWidth()/2, m.time);
		CompositeVerticalCoordinate vTop = new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, -i.getHeight()/2 + shift, m.price);

		CompositeHorizontalCoordinate hRight = new CompositeHorizontalCoordinate(CompositeCoordinateBase.DATA_ZERO, i.getWidth()/2, m.time);
		CompositeVerticalCoordinate vBottom = new CompositeVerticalCoordinate(CompositeCoordinateBase.DATA_ZERO, i.getHeight()/2 + shift, m.price);
		
		return new CanvasIcon(image, hLeft, vTop, hRight, vBottom);
	}

	/**
	 * Places the icon on a wider rounded background with the label to its right, then scales the
	 * result to the configured height while keeping the aspect ratio. Background and text take the
	 * alpha of the chosen side color. Example: a 20x20 icon with a 30 px label gives 57x20; at
	 * height 10 that becomes 28x10.
	 */
	private PreparedImage withLabel(PreparedImage image, String label, boolean isBuy, boolean isStop,
			boolean isTransparent) {

		BufferedImage i = image.getReadOnlyImage();

		Color trs = isStop
				? isBuy ? isTransparent ? settings.getStopsHiddenBidColor() : settings.stopsBidColor
						: isTransparent ? settings.getStopsHiddenAskColor() : settings.stopsAskColor
				: isBuy ? isTransparent ? settings.getIcebergsHiddenBidColor() : settings.icebergsBidColor
						: isTransparent ? settings.getIcebergsHiddenAskColor() : settings.icebergsAskColor;

		int stringWidth = 0;
		if (label.length() > 0) {
			// A Graphics is created only to get FontMetrics. An empty label skips this, leaving
			// the icon plus 7 px of padding.
			Graphics2D g = i.createGraphics();
			g.setFont(font);

			stringWidth = g.getFontMetrics().stringWidth(label);
			g.dispose();
		}

		BufferedImage result = new BufferedImage(i.getWidth() + stringWidth + 7, i.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = result.createGraphics();

		g.setColor(new Color(26, 34, 38, trs.getAlpha()));

		int radius = result.getHeight() / 3;

		g.fillRoundRect(0, 0, result.getWidth(), result.getHeight(), radius, radius);

		g.drawImage(
				i.getSubimage(0, 0, i.getWidth(),
						i.getHeight()),
				0, 0, null);

		if (label.length() > 0) {
			g.setColor(new Color(255, 255, 255, trs.getAlpha()));
			g.setFont(font);

			// The text starts one pixel inside the icon's right edge, with its baseline half a
			// descent above the bottom.
			g.drawString(label, i.getWidth() - 1, result.getHeight() - g.getFontMetrics().getDescent() / 2);
		}
		g.dispose();

		int height = isStop ? settings.stopsIconsHeight : settings.icebergsIconsHeight;

		result = ImageUtils.scaleImage(result, (int) (((double) result.getWidth() / result.getHeight()) * height),
				height);

		return new PreparedImage(result);
	}

	/**
	 * Clips the time range to the visible window and returns null when nothing is left. The line
	 * is a color image stretched over the box. A vertical line widens by lineWidth across, and a
	 * horizontal one widens down: width 3 gives -1 to +2. A nonzero shift uses the dashed stroke
	 * image and lengthens the bottom by the shift.
	 */
	private CanvasIcon createLineIcon(long x1, int y1, long x2, int y2, Color col, int shift, int lineWidth) {

		long x_min_absolute = Math.max(heatmapTimeLeft, x1);
		long x_max_absolute = Math.min(heatmapTimeLeft + heatmapActiveTimeWidth, x2);

		if (x_min_absolute > x_max_absolute) {
			return null;
		}

		PreparedImage image = shift == 0 ? getColorImage(col) : getStrokeImage(col, 0, 0, 0, shift);
		
		RelativeDataHorizontalCoordinate xDataLeft = new RelativeDataHorizontalCoordinate(RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, x_min_absolute);
		RelativeDataHorizontalCoordinate xDataRight = new RelativeDataHorizontalCoordinate(RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, x_max_absolute);
		RelativeDataVerticalCoordinate yDataTop = new RelativeDataVerticalCoordinate(RelativeDataVerticalCoordinate.VERTICAL_DATA_ZERO, y1);
		RelativeDataVerticalCoordinate yDataBottom = new RelativeDataVerticalCoordinate(RelativeDataVerticalCoordinate.VERTICAL_DATA_ZERO, y2);

		int half = 0;
		int remaining = 0;
		
		int yDataHalf = 0;
		int yDataRemaining = 0;
		
		if (x_min_absolute == x_max_absolute) { // vertical line
			half =  lineWidth / 2;
			remaining = lineWidth % 2;
		}

		else if (y1 == y2) { // horizontal line
			yDataHalf = lineWidth / 2;
			yDataRemaining = lineWidth % 2;
		}

		RelativePixelHorizontalCoordinate hLeft = new RelativePixelHorizontalCoordinate(xDataLeft, -half);
		RelativePixelHorizontalCoordinate hRight = new RelativePixelHorizontalCoordinate(xDataRight, half + remaining);

		RelativePixelVerticalCoordinate vTop = new RelativePixelVerticalCoordinate(yDataTop, -yDataHalf);
		RelativePixelVerticalCoordinate vBottom = new RelativePixelVerticalCoordinate(yDataBottom, yDataHalf + yDataRemaining + shift);

		return new CanvasIcon(image, hLeft, vTop, hRight, vBottom);
	}

	/**
	 * Spans pixel 0 to heatmapPixelsHeight vertically at the clipped time, widened horizontally as
	 * in createLineIcon.
	 */
	private CanvasIcon createHorizontalLineIcon(long x1, long x2, Color col, int lineWidth) {

		long x_min_absolute = Math.max(heatmapTimeLeft, x1);
		long x_max_absolute = Math.min(heatmapTimeLeft + heatmapActiveTimeWidth, x2);

		if (x_min_absolute > x_max_absolute) {
			return null;
		}

		PreparedImage image = getColorImage(col);
		
		RelativeDataHorizontalCoordinate xDataLeft = new RelativeDataHorizontalCoordinate(RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, x_min_absolute);
		RelativeDataHorizontalCoordinate xDataRight = new RelativeDataHorizontalCoordinate(RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, x_max_absolute);
		RelativePixelVerticalCoordinate yDataTop = new RelativePixelVerticalCoordinate(RelativePixelVerticalCoordinate.VERTICAL_PIXEL_ZERO, 0);
		RelativePixelVerticalCoordinate yDataBottom = new RelativePixelVerticalCoordinate(RelativePixelVerticalCoordinate.VERTICAL_PIXEL_ZERO, heatmapPixelsHeight);

		int half =  lineWidth / 2;
		int remaining = lineWidth % 2;
		
		RelativePixelHorizontalCoordinate hLeft = new RelativePixelHorizontalCoordinate(xDataLeft, -half);
		RelativePixelHorizontalCoordinate hRight = new RelativePixelHorizontalCoordinate(xDataRight, half + remaining);

		return new CanvasIcon(image, hLeft, yDataTop, hRight, yDataBottom);
	}

	/**
	 * Zero length in data terms at the aggregate's point, so its visible length comes only from
	 * the signed offset.
	 */
	private CanvasIcon createOffsetLineIcon(IcebergAggregate iceberg, int offset) {
			return createLineIcon(iceberg.time, iceberg.price, iceberg.time, iceberg.price,
				iceberg.mainEventType == OrderEventType.STOP ? (iceberg.isBuy ? (iceberg.isPending ? settings.getStopsHiddenBidColor() : settings.stopsBidColor) : (iceberg.isPending ? settings.getStopsHiddenAskColor() : settings.stopsAskColor)) :
				(iceberg.isBuy ? (iceberg.isPending ? settings.getIcebergsHiddenBidColor() : settings.icebergsBidColor) : (iceberg.isPending ? settings.getIcebergsHiddenAskColor() : settings.icebergsAskColor)),
				iceberg.mainEventType == OrderEventType.STOP ? (iceberg.isBuy ? offset : -offset) : (iceberg.isBuy ? -offset : offset),
						iceberg.mainEventType == OrderEventType.STOP ? settings.stopsOffsetLineWidth : settings.icebergsOffsetLineWidth);
	}
	
	/**
	 * A 1x1 pixel of the color, cached per Color, which compares by its RGBA value.
	 */
	private PreparedImage getColorImage(Color color) {
		PreparedImage image = imageCache.get(color);
		if (image == null) {
			if (imageCache.size() == MAX_CACHE_SIZE) {
				imageCache.clear();
			}

			BufferedImage bim = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bim.createGraphics();
			g.setColor(color);
			g.fillRect(0, 0, bim.getWidth(), bim.getHeight());
			g.dispose();

			image = new PreparedImage(bim);
			imageCache.put(color, image);
		}
		return image;
	}

	/**
	 * Always called here with zeros except y2, giving an image 1 px wide and |y2|+1 tall with a
	 * dash pattern of 3 on, 3 off. Example: shift -20 gives a 1x21 image.
	 */
	private PreparedImage getStrokeImage(Color color, int x1, int y1, int x2, int y2) {
		if (strokeWidth != y2) {
			strokeImageCache.clear();
		}
		strokeWidth = y2;
		
		PreparedImage image = strokeImageCache.get(color);
		if (image == null) {
			if (strokeImageCache.size() == MAX_CACHE_SIZE || strokeWidth != y2) {
				strokeImageCache.clear();
			}

			BufferedImage bim = new BufferedImage(Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bim.createGraphics();
			g.setColor(color);

			g.setStroke(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] {3}, 0));
			
			g.drawLine(x1, y1, x2, Math.abs(y2));
			g.dispose();

			image = new PreparedImage(bim);
			strokeImageCache.put(color, image);
		}
		return image;
	}

	@Override
	public void onRightOfTimelineWidth(int width) {
		rightOfTimelineWidth = width;
	}

	/**
	 * Releases both canvases created in the constructor.
	 */
	public void dispose() {
		heatmapCanvas.dispose();
		rightOfTimelineCanvas.dispose();
	}

	@SuppressWarnings("deprecation")
	public void updateFont() {
		int pixelsHeight = 20;
		if(bidImages.containsKey(OrderEventType.TRADE)) {
			pixelsHeight = bidImages.get(OrderEventType.TRADE).getReadOnlyImage().getHeight();
		}
		font = UIManager.getLookAndFeelDefaults().getFont("defaultFont").deriveFont((float)pixelsHeight);
	}
}
