/*
 * Display settings read by the heatmap painter: colours, dot size and shape, visibility switches,
 * label height, and the pixel offset and line width that place a label away from its price.
 */
package velox.indicators.absorption;

import java.awt.Color;

import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 2, compatibleVersions = {})
public class GlobalSettings {

	public Color asksColor = AbsorptionIndicatorBase.DEFAULT_ASKS_COLOR;
	public Color bidsColor = AbsorptionIndicatorBase.DEFAULT_BIDS_COLOR;
	public Color bgColor = AbsorptionIndicatorBase.DEFAULT_BACKGROUND_COLOR;
	public int dotsSize = 15;
	public MarkerShape dotsShape = MarkerShape.RECTANGLE;
	public boolean showDots = true;
	// Pixels from the price to the label centre; together with iconHeight it sets the connecting
	// line length, 100 - 17 / 2 = 92 by default.
	public int iconOffset = 100;
	public int offsetLineWidth = 1;
	public int iconHeight = 17;
	public boolean showIcons = true;
	public boolean showVolume = true;
	public boolean isSweeps = false;
}
