/*
 * Assembles stop chains from market-by-order trades: onChainState(START) opens a chain, and END or
 * CANCEL closes it. While a chain is open, each trade with positive size becomes a STOP OrderEvent
 * that is added to it and forwarded to the indicator for display. onTimestamp keeps the time
 * stamped on each event and compared when alerting. Completed chains go into stopChains, which is
 * locked while adding or removing; the order-book callbacks do nothing.
 */
package velox.indicators.sionchart;

import java.util.ArrayList;
import java.util.List;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.TimeListener;
import velox.api.layer1.simplified.TradeDataListener;
import velox.indicators.sionchart.support.PriceLevelOrder;
import velox.indicators.sionchart.support.Utils;

public class StopChainTracker implements MarketByOrderDepthDataListener, TimeListener, TradeDataListener {

    long currentTime;

    final List<StopChain> stopChains = new ArrayList<StopChain>();
    StopChain currentChain = null;

    private boolean inStopChain = false;

    /**
     * Passed into each aggressor IcebergOrder created here; this class never writes to it itself.
     */
    private final java.util.TreeMap<Integer, java.util.Map<String, PriceLevelOrder>> ordersByPriceLevel = new java.util.TreeMap<>();
    /**
     * Caches one IcebergOrder per aggressor order id, so repeated trades by the same aggressor
     * share it.
     */
    private final java.util.Map<String, IcebergOrder> aggressorsById = new java.util.HashMap<String, IcebergOrder>();

    private final SitIndicator indicator;
    private final SitIndicatorSettings settings;

    final boolean logEnabled;


    StopChainTracker(SitIndicator indicator, boolean logEnabled) {

        this.indicator = indicator;
        this.logEnabled = logEnabled;
        settings = indicator.getSettings();
    }

    StopChainTracker(SitIndicator indicator) {
        this(indicator, false);
    }

    @Override
    public void send(String orderId, boolean isBid, int price, int size) {

    }

    @Override
    public void replace(String orderId, int price, int size) {

    }

    @Override
    public void cancel(String orderId) {

    }

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {

        // Trades outside a chain or with zero size are ignored; the price is cast to int, dropping
        // any fraction.
        if (inStopChain && size > 0) {
            IcebergOrder aggressor = aggressorsById.get(tradeInfo.aggressorOrderId);
            if (aggressor == null) {
                aggressor = new IcebergOrder(tradeInfo.aggressorOrderId, tradeInfo.isBidAggressor, 0, 0, 0L,
                        ordersByPriceLevel);
                aggressorsById.put(tradeInfo.aggressorOrderId, aggressor);
            }

            OrderEvent stopEvent = new OrderEvent(OrderEventType.STOP, currentTime, (int) price,
                    size, aggressor);

            currentChain.addOrder(stopEvent, tradeInfo.isBidAggressor);

            indicator.onIcebergEvent(stopEvent); // display stop

            if (logEnabled) {
                Log.info("Stop id: " + tradeInfo.aggressorOrderId + ", passive id: " + tradeInfo.passiveOrderId);
            }
        }

    }

    @Override
    public void onTimestamp(long nanoscSinceEpoch) {
        currentTime = nanoscSinceEpoch;
    }

    /**
     * Only START, END and CANCEL are handled; any other state throws a RuntimeException.
     */
    public void onChainState(app.orders.OrderEvent state) {
        switch (state) {
            case START:
                startChain();
                break;
            case END:
                endChain();
                break;
            case CANCEL:
                cancelChain();
                break;
            default:
                throw new RuntimeException("Unknown stop chain state: " + state);
        }
    }

    /**
     * A START while a chain is already open is ignored, so the open chain keeps collecting trades.
     */
    private void startChain() {
        if (!inStopChain) {
            currentChain = new StopChain();
            inStopChain = true;
        }
    }

    /**
     * Records the chain, then alerts only if stop alerts are on, total volume reaches the
     * threshold, the multi-price filter (when on) passes, and the last timestamp equals the
     * provider's current time. With threshold 50, a total of 50 alerts and 49 does not.
     */
    private void endChain() {
        if (inStopChain) {
            inStopChain = false;
            synchronized (stopChains) {
                stopChains.add(currentChain);
            }
            if (settings.stopsAlertEnabled
                    && currentChain.totalVolume >= settings.stopsAlertThreshold
                    && (!settings.showOnlyStopsTBPLAlerts || currentChain.hasMultiplePrices())
                    && currentTime == indicator.api.getProvider().getCurrentTime()) {
                indicator.alertManager.playAlertAsync(
                        currentChain.averagePrice(),
                        currentChain.totalVolume,
                        currentChain.bidSide,
                        true);
            }
        }
    }

    /**
     * Drops the open chain, whose events were already sent to the indicator, then logs and reports
     * a data-consistency warning through onStopAlias.
     */
    private void cancelChain() {
        if (inStopChain) {
            inStopChain = false;
            synchronized (stopChains) {
                stopChains.remove(currentChain);
            }
            String alias = indicator.alias;
            String message = "Inconsistent MBO data for " + alias
                    + ". Stops and icebergs detection may be inaccurate.";
            Log.warn(Utils.formatNanos(currentTime) + " (" + currentTime + ") " + message);
            indicator.onStopAlias(message);
        }
    }


}
