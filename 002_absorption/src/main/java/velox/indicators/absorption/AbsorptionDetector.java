/*
 * Detects absorption for one instrument from its live trades. onTrade keeps only trades for this
 * alias, stamps each with provider time and queues it on a single-thread executor, so processTrade
 * handles trades one at a time in the order they were submitted. processTrade keeps a deque of
 * recent trades per aggressor side, lets markAbsorbed set the new event's maxChainSize, and tests
 * it against the scaled size limit to start or clear a throttled spoken alert. In auto mode it
 * also queues an estimate update on a second single-thread executor, at most once per recalc
 * interval. stop shuts both executors down.
 */
package velox.indicators.absorption;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;

public class AbsorptionDetector {

	private final String instrumentAlias;
	private final AbsorptionIndicatorBase indicator;
	private boolean alertActive = false;
	private long lastAlertTime = 0;
	private long alertStartTime = 0;
	/**
	 * Every processTrade call runs on this one thread, so the per-side deques and the alert fields
	 * are never updated by two trades at once.
	 */
	private final ExecutorService tradeExecutor = Executors.newSingleThreadExecutor();
	/**
	 * updateSdEstimate runs here, on its own thread, not on the trade thread.
	 */
	private final ExecutorService sdExecutor = Executors.newSingleThreadExecutor();
	private final double tickSize;
	private final double sizeMultiplier;
	private final OrderQueues tradeChains = new OrderQueues();
	private final Settings settings;
	/**
	 * Zero means no recalculation has run yet, so in auto mode the first trade always triggers
	 * one.
	 */
	private long lastRecalcTime = 0;

	public AbsorptionDetector(String instrumentAlias, AbsorptionIndicatorBase indicator, double tickSize, double sizeMultiplier) {
		this.instrumentAlias = instrumentAlias;
		this.indicator = indicator;
		this.tickSize = tickSize;
		this.sizeMultiplier = sizeMultiplier;
		this.settings = indicator.getSettings(instrumentAlias);
	}

	public void stop() {
		tradeExecutor.shutdownNow();
		sdExecutor.shutdownNow();
	}

	public void onTrade(String instrumentAlias, double price, int size, TradeInfo tradeInfo) {
		if (indicator.initialized && size > 0 && instrumentAlias.equals(this.instrumentAlias)) {
			// The time is taken on the caller's thread before queuing, so the event keeps its
			// arrival time even if the executor falls behind.
			long now = indicator.provider.getCurrentTime();
			Runnable task = () -> {
				try {
					processTrade(instrumentAlias, now, price, size, tradeInfo);
				} catch (InterruptedException e) {
				}
			};
			tradeExecutor.execute(task);
		}
	}

	private void processTrade(final String instrumentAlias, long now, double price, int size, TradeInfo tradeInfo) throws InterruptedException {

		boolean isBid = tradeInfo.isBidAggressor;
		TradeEvent event = new TradeEvent(now, price, size, isBid);
		// Bid-aggressor trades and ask-aggressor trades are chained separately.
		Deque<TradeEvent> tradesQueue = isBid ? tradeChains.bids : tradeChains.asks;
		tradesQueue.add(event);
		// Drops events older than the time limit from the head. The loop stops at the first event
		// inside the window, so it relies on events being appended in time order. The new event is
		// never dropped because its time equals now.
		long oldestEventTime = now - settings.getTimeLimitNanos();
		Iterator<TradeEvent> iterator = tradesQueue.iterator();
		while (iterator.hasNext() && iterator.next().time < oldestEventTime) {
			iterator.remove();
		}

		AbsorptionIndicatorBase.markAbsorbed(event, tradesQueue, settings.getTimeLimitNanos(), settings);

		// The limit is scaled to raw size units, e.g. sizeLimit 100 with sizeMultiplier 10 needs a
		// chain of at least 1000.
		boolean created = event.maxChainSize >= settings.sizeLimit * sizeMultiplier;
		
		// maybeAlert returns false while throttled, leaving alertActive false so the next
		// qualifying trade tries again.
		if (settings.alertEnabled && created && !alertActive) {
			alertActive = maybeAlert(instrumentAlias, now, price, event.maxChainSize, tickSize, sizeMultiplier, isBid);
		}
		// The alert ends on any trade below the threshold, or once it has lasted longer than the
		// time limit.
		if (alertActive && (!created || now - alertStartTime > settings.getTimeLimitNanos())) {
			alertActive = false;
		}

		if (settings.autoMode 
				&& (lastRecalcTime == 0 || now - lastRecalcTime > settings.getRecalcSdIntervalNanos())) {
			
			// Stamped before queuing, so later trades in the same interval don't queue more
			// updates.
			lastRecalcTime = now;
			Runnable sdTask = () -> {
				// Uses the window of sdIntervalNanos ending now, e.g. the last 30 minutes with
				// default settings.
				indicator.updateSdEstimate(now - settings.getSdIntervalNanos(), now, instrumentAlias);
			};
			sdExecutor.execute(sdTask);
		}
	}

	private boolean maybeAlert(final String instrumentAlias, long now, final double price, int amount, double tickSize, double sizeMultiplier,
			boolean isBid) {
		// At most one alert every 5 seconds
		if (now - lastAlertTime > 5_000_000_000L) {
			// Multiplying by tickSize gives the displayed price (e.g. 4000 * 0.25 = 1000.0), and
			// dividing by sizeMultiplier gives the displayed size.
			String textAlert = indicator.formatAlert(instrumentAlias, price * tickSize, amount / sizeMultiplier, tickSize, sizeMultiplier, isBid);
			byte[] soundData = SoundSynthHelper.synthesize(textAlert);
			// Earlier sound alerts for this alias are cancelled before the new one is sent.
			indicator.cancelSoundAlerts(false, instrumentAlias);
			Layer1ApiSoundAlertMessage msg = new Layer1ApiSoundAlertMessage(soundData, textAlert, 1, null,
					new AbsorptionIndicatorBase.SoundAlertListener(), indicator.getClass(), instrumentAlias);
			indicator.provider.sendUserMessage(msg);
			lastAlertTime = now;
			alertStartTime = now;
			return true;
		}
		return false;
	}
	
	/**
	 * Setting 0 makes the next auto-mode trade trigger a recalculation; a recent time postpones it
	 * by one interval.
	 */
	public void setLastRecalcTime(long time) {
		lastRecalcTime = time;
	}
}
