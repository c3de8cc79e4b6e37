/*
 * Per-instrument detection settings. Each duration is kept twice: in the user-facing minutes or
 * milliseconds, and as nanoseconds read by the detector on every trade. The setters update both
 * together, so changing a private duration field any other way would leave the two out of step.
 */
package velox.indicators.absorption;

import java.util.concurrent.TimeUnit;

import velox.api.layer1.settings.StrategySettingsVersion;

@StrategySettingsVersion(currentVersion = 9, compatibleVersions = {})
public class Settings {

	public boolean isEnabled = false;
	public double sizeLimit = 100;
	
	private int timeLimitMillis = 10;
	// Initializers run in order, so this is computed from the default above: 10 ms = 10,000,000
	// ns.
	private long timeLimitNanos = TimeUnit.MILLISECONDS.toNanos(timeLimitMillis);
	
	public boolean alertEnabled = false;
	public boolean priceMatters = true;
	public boolean autoMode = false;
	
	private int sdIntervalMinutes = 30;
	// 30 minutes = 1,800,000,000,000 ns. The detector uses it as the length of the estimate
	// window.
	private long sdIntervalNanos = TimeUnit.MINUTES.toNanos(sdIntervalMinutes);
	
	private int recalcSdIntervalMinutes = 1;
	// The minimum gap between auto-mode recalculations, 60,000,000,000 ns by default.
	private long recalcSdIntervalNanos = TimeUnit.MINUTES.toNanos(recalcSdIntervalMinutes);
	
	public double sdMultiplier = 10;
	public String alertTemplate = "Absorption $INSTR $PASSIVE_SIDE at $PRICE";
	public String alias;
	
	public int minLevels = 1;
	public boolean isSweeps = false;

	public int getRecalcSdIntervalMinutes() {
		return recalcSdIntervalMinutes;
	}
	public void setRecalcSdIntervalMinutes(int recalcSdIntervalMinutes) {
		this.recalcSdIntervalMinutes = recalcSdIntervalMinutes;
		this.recalcSdIntervalNanos = TimeUnit.MINUTES.toNanos(recalcSdIntervalMinutes);
	}
	public long getRecalcSdIntervalNanos() {
		return recalcSdIntervalNanos;
	}

	public int getTimeLimitMillis() {
		return timeLimitMillis;
	}
	public void setTimeLimitMillis(int timeLimitMillis) {
		this.timeLimitMillis = timeLimitMillis;
		this.timeLimitNanos = TimeUnit.MILLISECONDS.toNanos(timeLimitMillis);
	}
	public long getTimeLimitNanos() {
		return timeLimitNanos;
	}
	public int getSdIntervalMinutes() {
		return sdIntervalMinutes;
	}
	public void setSdIntervalMinutes(int sdIntervalMinutes) {
		this.sdIntervalMinutes = sdIntervalMinutes;
		this.sdIntervalNanos = TimeUnit.MINUTES.toNanos(sdIntervalMinutes);
	}
	public long getSdIntervalNanos() {
		return sdIntervalNanos;
	}
}
