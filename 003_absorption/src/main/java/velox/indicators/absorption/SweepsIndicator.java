/*
 * Turns the shared absorption indicator base into a sweeps variant by supplying its name, version,
 * alert template, marker colors and icon name. It also overrides both settings getters to change
 * the objects the base returns. The isSweeps flag on each settings object records that sweep
 * defaults were already written, so they are applied only while it is false and later edits are
 * not overwritten.
 */
package velox.indicators.absorption;

import java.awt.Color;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.annotations.UnrestrictedData;

@UnrestrictedData
@Layer1Attachable
@Layer1StrategyName("Sweeps indicator")
@Layer1StrategyDateLicensed("BM.Indicators.Sweeps")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class SweepsIndicator extends AbsorptionIndicatorBase {

    final static String NAME = "Sweeps indicator";
    public final static String VERSION = "v.1.19";

    public SweepsIndicator(final Layer1ApiProvider apiProvider) {
        super(apiProvider);
    }

    @Override
    String getIndicatorName() {
        return NAME;
    }

    @Override
    String getVersion() {
        return VERSION;
    }

    @Override
    String getDefaultTemplate() {
        // The same template is written into Settings.alertTemplate when sweep defaults are first
        // applied to a per-alias settings object.
        return "Sweep $INSTR $SIDE at $PRICE";
    }

    @Override
    Color getDefaultAsksColor() {
        // Both default colors are copied into GlobalSettings by getGlobalSettings, alongside the
        // sweep marker defaults.
        return new Color(0x990099);
    }

    @Override
    Color getDefaultBidsColor() {
        return new Color(0x339900);
    }

    @Override
    String getIconName() {
        return "Sweep";
    }

    @Override
    protected Settings getSettings(final String alias) {
        // The object from the base is changed in place, so the sweep defaults end up on whatever
        // instance the base returned for this alias.
        final Settings result = super.getSettings(alias);
        // Apply sweep-specific defaults once, the first time these settings are used
        if (!result.isSweeps) {
            result.isSweeps = true;
            result.priceMatters = false;
            result.minLevels = 2;
            result.alertTemplate = getDefaultTemplate();
        }
        return result;
    }

    @Override
    protected GlobalSettings getGlobalSettings() {
        // As with per-alias settings, the returned instance is changed directly rather than
        // copied.
        final GlobalSettings result = super.getGlobalSettings();
        // Apply sweep-specific defaults once, the first time these settings are used
        if (!result.isSweeps) {
            result.isSweeps = true;
            result.dotsSize = 16;
            result.dotsShape = MarkerShape.ROUND;
            result.iconHeight = 18;
            result.iconOffset = 140;
            result.asksColor = getDefaultAsksColor();
            result.bidsColor = getDefaultBidsColor();
        }
        return result;
    }

}
