/*
 * Holds the indicator's persisted settings in two parallel groups, one for icebergs and one for
 * stops, plus aggregation line, messaging and broadcasting options; the annotation marks them as
 * version 13 with no compatible older versions. The hidden-icon colors are derived rather than
 * chosen: setHiddenColors copies each base ask and bid color and gives it an alpha from its
 * group's transparency percentage. It must be called again after either is changed, and the hidden
 * colors stay null until it runs or they are assigned directly.
 */
package velox.indicators.sionchart;

import java.awt.Color;

import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 13, compatibleVersions = {})
public class SitIndicatorSettings {
	
	// Yellow at alpha 128, about half opaque.
	public static final Color AGGREGATION_LINE_DEFAULT_COLOR = new Color(255, 255, 0, 128);
	
	public Color icebergsAskColor = SitIndicator.ICEBERGS_ASK_COLOR;
	public Color icebergsBidColor = SitIndicator.ICEBERGS_BID_COLOR;
	private Color icebergsHiddenAskColor;
	private Color icebergsHiddenBidColor;
	// Icon height in pixels that prepareIcon scales iceberg icons to; stopsIconsHeight does the
	// same for stops.
	public int icebergsIconsHeight = 17;
	public int icebergsIconsOffset = 120;
	public int icebergsOrderLineWidth = 3;
	public int icebergsOffsetLineWidth = 2;
	public int icebergsThreshold = 0;
	public int icebergsAggThreshold = 0;
	public int icebergsPriceAreaMultiplier = 200;
	public int icebergsTimeAreaMultiplier = 10;
	public boolean showIcebergs = true;
	public boolean showDetection = false;
	public boolean showTrades = false;
	public boolean showExecution = true;
	public boolean showCancellation = true;
	public boolean showActive = true;
	// These display switches feed IcebergAggregate.buildLabel: totals add counts, letters add type
	// letters and colons, event volumes add a volume in parentheses.
	public boolean showTotals = true;
	public boolean showLetters = false;
	public boolean showEventVolumes = false;
	public boolean applyThresholdToActive = false;
	public boolean icebergsAutoThreshold = false;
	// Adds a "/n" suffix with the number of distinct orders when above one; showStopsNumber does
	// this for stop aggregates.
	public boolean showIcebergsNumber = false;
	// When on, executions and cancellations in one aggregate are labelled as a single summed
	// execution count.
	public boolean aggregateEC = true;
	public int icebergsSdInterval = 60;
	public double icebergsSdMultiplier = 1.0;
	public boolean icebergsAlertEnabled = false;
	// Template text with tokens marked by a leading $.
	public String icebergsAlertTemplate = "Iceberg $INSTR $SIDE at $PRICE crossed $THRESHOLD";
	public int icebergsAlertThreshold = 10;
	public boolean icebergsAlertAutoThreshold = false;
	public int icebergsAlertSdInterval = 60;
	public double icebergsAlertSdMultiplier = 1.0;
	public boolean icebergsShowHiddenIcons = true;
	// Percentage from 0 to 100 turned into alpha by getAlphaByTransparency, so 85 leaves the
	// hidden icons mostly transparent.
	public int icebergsHiddenTransparency = 85;
	public boolean icebergsNotAggregated = false;

	public Color stopsAskColor = SitIndicator.STOPS_ASK_COLOR;
	public Color stopsBidColor = SitIndicator.STOPS_BID_COLOR;
	public Color stopsHiddenAskColor;
	public Color stopsHiddenBidColor;
	public int stopsIconsHeight = 17;
	public int stopsIconsOffset = 80;
	public int stopsOrderLineWidth = 3;
	public int stopsOffsetLineWidth = 2;
	public int stopsThreshold = 0;
	public int stopsAggThreshold = 0;
	public int stopsPriceAreaMultiplier = 200;
	public int stopsTimeAreaMultiplier = 10;
	public boolean showStops = true;
	public boolean showStopsTotals = true;
	public boolean showStopsNumber = false;
	public boolean stopsAutoThreshold = false;
	public int stopsSdInterval = 60;
	public double stopsSdMultiplier = 1.0;
	public boolean stopsAlertEnabled = false;
	public String stopsAlertTemplate = "Stop $INSTR $SIDE at $PRICE volume $VOLUME";
	public int stopsAlertThreshold = 10;
	public boolean stopsAlertAutoThreshold = false;
	public int stopsAlertSdInterval = 60;
	public double stopsAlertSdMultiplier = 1.0;
	public boolean stopsShowHiddenIcons = true;
	public int stopsHiddenTransparency = 85;
	public boolean showOnlyStopsTBPL = false;
	public boolean showOnlyStopsTBPLAlerts = false;
	public boolean stopsNotAggregated = false;

	public boolean showAggregationLines = true;
	public Color aggregationLineColor = AGGREGATION_LINE_DEFAULT_COLOR;
	
	public TelegramSettingsExtended telegramSettings = new TelegramSettingsExtended();
	
	public boolean enableBroadcasting = false;
	
	
	// Maps 0 to 255 and 100 to 0, truncating: 85 gives (100 - 85) * 2.55 = 38.25, so 38. Values
	// outside 0 to 100 give an alpha out of range, which the Color constructor rejects with
	// IllegalArgumentException.
	private int getAlphaByTransparency(int transparency) {
		return (int) ((100 - transparency) * 2.55);
	}
	
	public Color getStopsHiddenAskColor() {
		return stopsHiddenAskColor;
	}
	public Color getStopsHiddenBidColor() {
		return stopsHiddenBidColor;
	}
	public Color getIcebergsHiddenAskColor() {
		return icebergsHiddenAskColor;
	}
	public Color getIcebergsHiddenBidColor() {
		return icebergsHiddenBidColor;
	}
	
	// Keeps each base color's red, green and blue and replaces only its alpha; icebergs and stops
	// each use their own transparency value.
	public void setHiddenColors() {
		int alphaIceberg = getAlphaByTransparency(icebergsHiddenTransparency);
		int alphaStop = getAlphaByTransparency(stopsHiddenTransparency);
		icebergsHiddenAskColor = new Color(icebergsAskColor.getRed(), 
				icebergsAskColor.getGreen(), icebergsAskColor.getBlue(), alphaIceberg);
		icebergsHiddenBidColor = new Color(icebergsBidColor.getRed(), 
				icebergsBidColor.getGreen(), icebergsBidColor.getBlue(), alphaIceberg);
		stopsHiddenAskColor = new Color(stopsAskColor.getRed(), 
				stopsAskColor.getGreen(), stopsAskColor.getBlue(), alphaStop);
		stopsHiddenBidColor = new Color(stopsBidColor.getRed(), 
				stopsBidColor.getGreen(), stopsBidColor.getBlue(), alphaStop);
	}
}
