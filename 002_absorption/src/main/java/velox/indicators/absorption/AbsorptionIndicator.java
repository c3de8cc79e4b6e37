/*
 * The concrete strategy the platform loads under STRATEGY_NAME. It supplies the name and version
 * to the shared base class. It also overrides getSettings so every settings object it hands out
 * has priceMatters set to true, whatever value was stored.
 */
package velox.indicators.absorption;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.annotations.Layer1ApiVersion;
import velox.api.layer1.annotations.Layer1ApiVersionValue;
import velox.api.layer1.annotations.Layer1Attachable;
import velox.api.layer1.annotations.Layer1StrategyDateLicensed;
import velox.api.layer1.annotations.Layer1StrategyName;
import velox.api.layer1.annotations.UnrestrictedData;

@UnrestrictedData
@Layer1Attachable
@Layer1StrategyName(AbsorptionIndicator.STRATEGY_NAME)
@Layer1StrategyDateLicensed("BM.Indicators.Absorption")
@Layer1ApiVersion(Layer1ApiVersionValue.VERSION2)
public class AbsorptionIndicator extends AbsorptionIndicatorBase {

	final static String STRATEGY_NAME = "Absorption indicator";
	public final static String VERSION = "v.2.49";

	public AbsorptionIndicator(Layer1ApiProvider provider) {
		super(provider);
	}

	@Override
	String getIndicatorName() {
		return STRATEGY_NAME;
	}

	@Override
	String getVersion() {
		return VERSION;
	}
	
	/**
	 * The flag is written into the object returned by the base class, not into a copy, so the
	 * change stays on that object.
	 */
	@Override
    protected Settings getSettings(String instrumentAlias) {
        Settings settings = super.getSettings(instrumentAlias);
        if (!settings.priceMatters) {
            settings.priceMatters = true;
        }
        return settings;
    }
}
