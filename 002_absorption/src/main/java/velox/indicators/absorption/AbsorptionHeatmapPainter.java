/*
 * Draws absorption markers on one instrument's heatmap canvas. The platform pushes view geometry
 * through the onHeatmap callbacks; a new left time or active width calls recomputeChains, which
 * replaces sides with the trades the indicator collects for the visible span. onMoveEnd removes
 * the icons it added last time and rebuilds them from both sides: dots for trades at or above the
 * size limit, and per-side labels with a short connecting line, merged so labels of one side don't
 * overlap. Pixel sizes are turned into time and price spans using the last view sizes received. A
 * daemon timer calls refresh every second while the view is idle and sides is empty.
 */
package velox.indicators.absorption;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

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
import velox.indicators.absorption.utils.ImageUtils;

public class AbsorptionHeatmapPainter implements ScreenSpacePainterAdapter {

	/**
	 * Also used as the stroke width base (width + 1) and as the maximum number of cached line
	 * images.
	 */
	private static final int BORDER_WIDTH = 2;

	final private ScreenSpaceCanvas canvas;
	final private GlobalSettings settings;
	final private AbsorptionIndicatorBase indicator;

	/**
	 * Replaced as a whole, under this object's lock, by recomputeChains and resetChains. onMoveEnd
	 * reads it under the same lock.
	 */
	private OrderQueues sides = new OrderQueues();

	private long leftTime;
	private long priceHeight;
	private int pixelsHeight;
	private long activeTimeWidth;
	final private String instrumentAlias;
	final private List<CanvasIcon> icons = new ArrayList<>();
	final private double sizeMultiplier;
	private long fullTimeWidth;
	private int fullPixelsWidth;
	private Font font;
	/**
	 * yMax of the cached line images. Cached images are sized by it, so a different value empties
	 * the cache.
	 */
	private int cachedKey;
	/**
	 * Keyed by colour only. prepareLineImage clears it before adding a third entry, so it never
	 * holds more than BORDER_WIDTH images.
	 */
	final private HashMap<Color, PreparedImage> imageCache = new HashMap<>();
	final private Timer timer;
	/**
	 * Milliseconds of the last onMoveEnd. A timer refresh also passes through onMoveEnd, so it
	 * resets this too.
	 */
	private long lastMoveTime;

	public AbsorptionHeatmapPainter(final String instrumentAlias,
			ScreenSpaceCanvasFactory canvasFactory, AbsorptionIndicatorBase indicator) {
		this.indicator = indicator;
		settings = indicator.getGlobalSettings();
		this.canvas = canvasFactory.createCanvas(ScreenSpaceCanvasType.HEATMAP);
		this.instrumentAlias = instrumentAlias;
		this.sizeMultiplier = indicator.sizeMultipliers.get(instrumentAlias);
		updateFont();

		timer = new Timer(true);
		final int interval = 1000;
		// Redraws periodically while the view has not been moved and no chains are loaded
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (System.currentTimeMillis() - lastMoveTime >= interval
						&& sides.size() == 0) {
					refresh();
				}
			}
		}, interval, interval);

	}
	public void dispose() {
		timer.cancel();
		canvas.dispose();
	}

	/**
	 * Synchronized so sides can't be swapped while icons are built. Old icons are removed before
	 * new ones are added, so repeated calls don't stack shapes.
	 */
	public synchronized void onMoveEnd() {
		lastMoveTime = System.currentTimeMillis();
		for (CanvasIcon icon : icons) {
			canvas.removeShape(icon);
		}
		icons.clear();
		icons.addAll(createIcons(sides.asks));
		icons.addAll(createIcons(sides.bids));
		for (CanvasIcon icon : icons) {
			canvas.addShape(icon);
		}
	}

	/**
	 * Builds the icons for one side's events. Events below the size limit or outside the active
	 * time window are skipped. Each remaining event may add a dot and is merged into a PriceLevel.
	 * Each level gets a connecting line and a label once all events are processed.
	 */
	private Collection<? extends CanvasIcon> createIcons(final Deque<TradeEvent> tradeQueue) {
		List<CanvasIcon> icons = new ArrayList<>();
		// Line length from the price to the label's near edge, clamped at 0. With the defaults:
		// 100 - 17 / 2 = 92 pixels.
		int chainIconY = settings.iconOffset - settings.iconHeight / 2;
		if (chainIconY < 0) {
			chainIconY = 0;
		}
		int sizeLimit = indicator.getSizeLimit(instrumentAlias);
		Set<PriceLevel> levels = new HashSet<>();
		PriceLevel level = null;
		TradeEvent lastDot = null;
		// Half a dot expressed in price and time units, e.g. dotsSize 15, priceHeight 200 and
		// pixelsHeight 600 give 200 * 15 / 600 / 2 = 2 in integer arithmetic.
		long dotWidthPrice = priceForPixels(settings.dotsSize) / 2;
		long dotWidthTime = timeForPixels(settings.dotsSize) / 2;
		for (TradeEvent e : tradeQueue) {
			if (e.maxChainSize >= sizeLimit) {
				if (e.time < leftTime || e.time > leftTime + activeTimeWidth) {
					continue;
				}
				
				// Thins dots: a new dot is drawn only when it is more than half a dot away from
				// the last drawn dot in time or in price, so dense trades don't pile up.
				if (settings.showDots && (lastDot == null || 
						Math.abs(lastDot.time - e.time) > dotWidthTime || Math.abs(lastDot.price - e.price) > dotWidthPrice)) {
					icons.add(createDotIcon(e, 
							e.isBid ? indicator.bidDotImage : indicator.askDotImage));
					
					lastDot = e;
				}
				// With dots only, no levels are built.
				if (!settings.showIcons && !settings.showVolume) {
					continue;
				}
				boolean merged = false;
				for (PriceLevel l : levels) {
					// An event joins a level of the same side whose timestamp is less than half
					// that level's label width before it.
					if (e.isBid == l.isBid && e.time - l.timestamp < l.iconSpan / 2) {
						merged = true;
						l.mergeTrade(e);
						level = l;
						break;
					}

				}
				if (!merged) {
					level = new PriceLevel(e.time, e.price, e.size, e.isBid, this);
					levels.add(level);
				}

				// The width is recomputed from the new total size, because a longer volume text
				// makes the label wider.
				level.iconSpan = labelTimeWidth(indicator.iconImage, level.size);
				// Merge overlapping labels of the same side until none overlap
				boolean continueBigLoop;
				do {
						continueBigLoop = false;
						for (PriceLevel l : levels) {
						// Two labels overlap when their centres are closer than half the sum of
						// their widths.
						if (level.isBid == l.isBid && level != l && Math.abs(level.timestamp - l.timestamp) < (l.iconSpan + level.iconSpan) / 2) {
							l.mergeLevel(level);
							continueBigLoop = true;
							levels.remove(level);
							level = l;
							break;
						}
					}
				} while (continueBigLoop);
			}
		}
		if (settings.showIcons || settings.showVolume) {
			for (PriceLevel l : levels) {
				// Each surviving level adds two icons: the connecting line and the label.
				l.canvasIcon = createChainIcon(l, chainIconY);
				icons.add(l.canvasIcon);
				l.setIcon(createVolumeLabelIcon(l.timestamp, l.price, l.isBid, l.size));
				icons.add(l.getIcon());
			}
		}
		return icons;
	}

	/**
	 * Centres the image on the event's time and price by offsetting each edge half the image size
	 * in pixels.
	 */
	private CanvasIcon createDotIcon(final TradeEvent e, BufferedImage image) {
		CompositeHorizontalCoordinate left = new CompositeHorizontalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, -image.getWidth() / 2, e.time);
		CompositeVerticalCoordinate bottom = new CompositeVerticalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, -image.getHeight() / 2, e.price);
		CompositeHorizontalCoordinate right = new CompositeHorizontalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, image.getWidth() / 2, e.time);
		CompositeVerticalCoordinate top = new CompositeVerticalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, image.getHeight() / 2, e.price);
		PreparedImage preparedImage = new PreparedImage(image);
		return new CanvasIcon(preparedImage, left, bottom, right, top);
	}

	public void onHeatmapTimeLeft(long timeLeft) {
		leftTime = timeLeft;
		recomputeChains();
	}

	public synchronized void recomputeChains() {
		// Does nothing until the indicator is initialized and both the left time and the width are
		// known. The end is clamped to the provider's current time.
		if (indicator.initialized && leftTime > 0 && activeTimeWidth > 0) {
			sides = indicator.collectTrades(leftTime,
					Math.min(leftTime + activeTimeWidth, indicator.provider.getCurrentTime()), instrumentAlias);
		}
	}

	public void refresh() {
		recomputeChains();
		onMoveEnd();
	}

	public void onHeatmapActiveTimeWidth(long activeTimeWidth) {
		this.activeTimeWidth = activeTimeWidth;
		recomputeChains();
	}

	public void onHeatmapFullTimeWidth(long fullTimeWidth) {
		this.fullTimeWidth = fullTimeWidth;
	}

	public void onHeatmapPriceHeight(long priceHeight) {
		this.priceHeight = priceHeight;
	}

	public void onHeatmapFullPixelsWidth(int fullPixelsWidth) {
		this.fullPixelsWidth = fullPixelsWidth;
	}

	public void onHeatmapPixelsHeight(int pixelsHeight) {
		this.pixelsHeight = pixelsHeight;
	}

	public void updateFont() {
		// The font is derived at the icon image's pixel height, so text is sized against the
		// unscaled label before prepareLabelImage scales it.
		if (font == null || settings.iconHeight != font.getSize()) {
			font = UIManager.getLookAndFeelDefaults().getFont("defaultFont")
					.deriveFont((float) indicator.iconImage.getHeight());
		}
	}

	/**
	 * Draws a dashed line into an image sized |xMax - xMin| + 1 by |yMax - yMin| + 1. Only yMax
	 * and colour select a cached image, which relies on callers always passing 0 for xMin, yMin
	 * and xMax.
	 */
	private PreparedImage prepareLineImage(Color color, int xMin, int yMin, int xMax, int yMax) {
		if (cachedKey != yMax) {
			imageCache.clear();
		}
		cachedKey = yMax;

		PreparedImage preparedImage = imageCache.get(color);
		if (preparedImage == null) {
			// Clearing at two entries keeps the cache to at most BORDER_WIDTH colours.
			if (imageCache.size() >= BORDER_WIDTH || cachedKey != yMax) {
				imageCache.clear();
			}
			BufferedImage image = new BufferedImage(Math.abs(xMax - xMin) + 1, Math.abs(yMax - yMin) + 1,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = image.createGraphics();
			graphics.setColor(color);
			graphics.setStroke(
					new BasicStroke(BORDER_WIDTH + 1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { 3 }, 0));

			// With a negative yMax (ask side) the line is still drawn downward in image space,
			// e.g. rowNumber -92 gives yMax -93, a 94-pixel-tall image and a line to y 93.
			graphics.drawLine(xMin, yMin, xMax, Math.abs(yMax));
			graphics.dispose();
			preparedImage = new PreparedImage(image);
			imageCache.put(color, preparedImage);
		}
		return preparedImage;
	}

	private CanvasIcon createLineIcon(long xseconds, double ymin, long xMaxSeconds, double yMaxPrice, Color color,
			int rowNumber, int borderWidth) {

		// The image height follows rowNumber, e.g. 92 gives yMax 91 and a 1 by 92 image.
		PreparedImage preparedImage = prepareLineImage(color, 0, 0, 0, rowNumber - 1);
		RelativeDataHorizontalCoordinate left = new RelativeDataHorizontalCoordinate(
				RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, xseconds);
		RelativeDataHorizontalCoordinate right = new RelativeDataHorizontalCoordinate(
				RelativeDataHorizontalCoordinate.HORIZONTAL_DATA_ZERO, xMaxSeconds);
		RelativeDataVerticalCoordinate top = new RelativeDataVerticalCoordinate(RelativeDataVerticalCoordinate.VERTICAL_DATA_ZERO,
				ymin);
		RelativeDataVerticalCoordinate bottom = new RelativeDataVerticalCoordinate(RelativeDataVerticalCoordinate.VERTICAL_DATA_ZERO,
				yMaxPrice);

		int dx = 0;
		int dxMod = 0;
		int dy = 0;
		int dyMod = 0;
		// A vertical line is widened sideways by borderWidth, with the odd pixel on the right:
		// width 1 gives 0 left and 1 right, width 3 gives 1 left and 2 right. A horizontal line is
		// widened the same way vertically.
		if (xseconds == xMaxSeconds) {
			dx = borderWidth / 2;
			dxMod = borderWidth % 2;
		} else if (ymin == yMaxPrice) {
			dy = borderWidth / 2;
			dyMod = borderWidth % 2;
		}

		RelativePixelHorizontalCoordinate leftAdjusted = new RelativePixelHorizontalCoordinate(left,
				-dx);
		RelativePixelHorizontalCoordinate rightAdjusted = new RelativePixelHorizontalCoordinate(right,
				dx + dxMod);
		RelativePixelVerticalCoordinate topAdjusted = new RelativePixelVerticalCoordinate(top, -dy);
		// The far end lies rowNumber pixels from the price, on the opposite side for negative
		// values, so bid and ask lines point toward their own labels.
		RelativePixelVerticalCoordinate bottomAdjusted = new RelativePixelVerticalCoordinate(bottom, rowNumber + dy + dyMod);

		return new CanvasIcon(preparedImage, leftAdjusted, topAdjusted, rightAdjusted, bottomAdjusted);
	}

	private CanvasIcon createChainIcon(PriceLevel level, int iconY) {
		// The data span has zero length, so the line's size comes only from the pixel offsets.
		return createLineIcon(level.timestamp, level.price, level.timestamp, level.price, 
				level.isBid ? settings.bidsColor : settings.asksColor, 
						level.isBid ? iconY : -iconY, settings.offsetLineWidth);
	}

	/**
	 * Lays out the icon and then the volume text on a rounded background with 7 pixels of padding,
	 * then scales to iconHeight keeping the aspect ratio. For example, a 20 by 20 icon with 30
	 * pixels of text gives 57 by 20, scaled to (int)(57 / 20.0 * 17) = 48 by 17.
	 */
	private PreparedImage prepareLabelImage(BufferedImage labelIconImage, String volume, boolean isBid) {
		int x = 0;
		int y = 0;
		Color c = isBid ? settings.bidsColor : settings.asksColor;

		int fontSpan = 0;
		if (settings.showVolume && volume.length() > 0) {
			Graphics2D g1 = labelIconImage.createGraphics();
			g1.setFont(font);
			fontSpan = g1.getFontMetrics().stringWidth(volume);
			g1.dispose();
		}
		
		int iconSpan = 0;
		if (settings.showIcons) {
			iconSpan = labelIconImage.getWidth();
		}
		BufferedImage bImage = new BufferedImage(iconSpan + fontSpan+7, labelIconImage.getHeight(),
				BufferedImage.TYPE_INT_ARGB);

		Graphics2D graphics = bImage.createGraphics();
		graphics.setColor(settings.bgColor);

		int radius = bImage.getHeight() / 3;
		graphics.fillRoundRect(x, y, bImage.getWidth(), bImage.getHeight(), radius, radius);
		if (settings.showIcons) {
			graphics.drawImage(labelIconImage.getSubimage(0, 0, labelIconImage.getWidth(), labelIconImage.getHeight()), x, y,
					null);
		}

		if (settings.showVolume && volume.length() > 0) {
			graphics.setColor(c);
			graphics.setFont(font);
			// The baseline sits half a descent above the bottom edge.
			graphics.drawString(volume, x + iconSpan, bImage.getHeight() - graphics.getFontMetrics().getDescent() / 2);
		}

		graphics.dispose();

		int scaledHeight = settings.iconHeight;
		BufferedImage scaledImage = ImageUtils.scaleImage(bImage, (int) ((double) bImage.getWidth() / bImage.getHeight() * scaledHeight), scaledHeight);
		return new PreparedImage(scaledImage);
	}

	private CanvasIcon createVolumeLabelIcon(long xseconds, double ymin, boolean isBid, int size) {
		// Example: with sizeMultiplier 100, log10 gives precision 2, so a size of 12345 is shown as
		// 123.45.
		int precision = (int) Math.log10(sizeMultiplier);
		BigDecimal bd = BigDecimal.valueOf(size / sizeMultiplier);
		// toPlainString avoids exponent notation after stripTrailingZeros, e.g. 100.0 at scale 2
		// strips to 1E+2 but prints as 100.
		BigDecimal decimal = bd.setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros();
		PreparedImage preparedImage = prepareLabelImage(
				isBid ? indicator.bidsIcon : indicator.asksIcon, decimal.toPlainString(), isBid);
		BufferedImage labelImage = preparedImage.getReadOnlyImage();
		// The label centre is iconOffset pixels from the price, positive for bids and negative for
		// asks, matching the line sign in createChainIcon.
		int y = isBid ? settings.iconOffset : -settings.iconOffset;
		CompositeHorizontalCoordinate leftX = new CompositeHorizontalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, -labelImage.getWidth() / 2, xseconds);
		CompositeVerticalCoordinate bottomY = new CompositeVerticalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, -labelImage.getHeight() / 2 + y, ymin);
		CompositeHorizontalCoordinate rightX = new CompositeHorizontalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, labelImage.getWidth() / 2, xseconds);
		CompositeVerticalCoordinate topY = new CompositeVerticalCoordinate(
				CompositeCoordinateBase.DATA_ZERO, labelImage.getHeight() / 2 + y, ymin);
		return new CanvasIcon(preparedImage, leftX, bottomY, rightX, topY);
	}

	/**
	 * Converts in proportion to the full view, e.g. a full width of 60000 time units over 1200
	 * pixels makes 15 pixels equal 750. Returns 0 until a pixel width has arrived.
	 */
	public long timeForPixels(int pixels) {
		if (fullPixelsWidth > 0) {
			return fullTimeWidth * pixels / fullPixelsWidth;
		} else {
			return 0;
		}
	}

	/**
	 * Same proportion as timeForPixels, using the price height. Returns 0 until a pixel height is
	 * known.
	 */
	public long priceForPixels(int pixels) {
		if (pixelsHeight > 0) {
			return priceHeight * pixels / pixelsHeight;
		} else {
			return 0;
		}
	}

	/**
	 * Repeats prepareLabelImage's width arithmetic without drawing, so the merge test in
	 * createIcons uses the width the label will actually have.
	 */
	private long labelTimeWidth(BufferedImage labelIconImage, int size) {
		int precision = (int) Math.log10(sizeMultiplier);
		String volume = BigDecimal.valueOf(size / sizeMultiplier)
				.setScale(precision, RoundingMode.HALF_UP).stripTrailingZeros()
				.toPlainString();

		int fontSpan = 0;
		if (settings.showVolume && volume.length() > 0) {
			Graphics2D g1 = labelIconImage.createGraphics();
			g1.setFont(font);
			fontSpan = g1.getFontMetrics().stringWidth(volume);
			g1.dispose();
		}
		
		int iconSpan = 0;
		if (settings.showIcons) {
			iconSpan = labelIconImage.getWidth();
		}
		return timeForPixels((int) ((double) (iconSpan + fontSpan + 7) / labelIconImage.getHeight() * settings.iconHeight));
	}
	/**
	 * The next onMoveEnd then removes all markers. While sides stays empty, the timer resumes its
	 * periodic refreshes.
	 */
	public synchronized void resetChains() {
		this.sides = new OrderQueues();
	}
}
