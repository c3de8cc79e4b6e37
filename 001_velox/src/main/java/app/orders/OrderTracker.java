/*
 * Tracks resting orders from market-by-order send, replace and cancel calls, and watches runs of
 * trades, reporting fills by order id and run changes as OrderEvent values. Each order call ends
 * the current run and enables trade handling, while a depth update ends the run without enabling
 * it. A trade opens a run, marks it started once a second aggressor id appears, and reduces the
 * matched resting order.
 */
package app.orders;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.simplified.DepthDataListener;
import velox.api.layer1.simplified.MarketByOrderDepthDataListener;
import velox.api.layer1.simplified.TradeDataListener;

public class OrderTracker implements DepthDataListener, MarketByOrderDepthDataListener, TradeDataListener {

    private Consumer<String> filledCallback = s -> {};
    private Consumer<OrderEvent> stateCallback = e -> {};

    public void setFilledCallback(Consumer<String> filledCallback) {
        this.filledCallback = filledCallback;
    }

    public void setStateCallback(Consumer<OrderEvent> stateCallback) {
        this.stateCallback = stateCallback;
    }

    /**
     * Set only through send, replace or cancel, and cleared when a started run flips side, so
     * trades are dropped until the next order call.
     */
    private boolean active = false;

    /**
     * Opened by the first trade after a reset; started and bidAggressor are set once a trade
     * arrives with a different aggressor id.
     */
    private static class RunState {
        private String aggressorId;
        private boolean started = false;
        private boolean bidAggressor;
    }

    private static class RestingOrder {
        private int remaining;
        private boolean filled = false;

        private RestingOrder(int remaining) {
            this.remaining = remaining;
        }
    }

    private RunState currentRun = null;

    public static final String noId = "0";
    /**
     * Null or empty ids map to noId, so unidentified orders share one key.
     */
    public static final UnaryOperator<String> normalizeId = s -> (s != null && !s.isEmpty()) ? s : noId;

    private final Map<String, RestingOrder> orders = new HashMap<>();

    @Override
    public void onTrade(double price, int size, TradeInfo tradeInfo) {
        if (!active) return;
        if (size <= 0) return;

        String id = normalizeId.apply(tradeInfo.aggressorOrderId);

        // A started run that flips aggressor side is cancelled
        boolean sideMismatch = currentRun != null && currentRun.started  && currentRun.bidAggressor != tradeInfo.isBidAggressor;
        // The trade that cancels the run still counts against its passive order below.
        if (sideMismatch) {
            stateCallback.accept(OrderEvent.CANCEL);
            currentRun = null;
            active = false;
        } else if (currentRun == null) {
            currentRun = new RunState();
            currentRun.aggressorId = id;
        } else if (!currentRun.started && !currentRun.aggressorId.equals(id)) {
            // The side of this starting trade is the side that every later trade in the run must
            // match.
            currentRun.started = true;
            currentRun.bidAggressor = tradeInfo.isBidAggressor;

            stateCallback.accept(OrderEvent.START);
        }

        String passiveId = normalizeId.apply(tradeInfo.passiveOrderId);
        RestingOrder resting = orders.get(passiveId);
        if (resting != null && !resting.filled) {
            resting.remaining -= size;
            // Filled only once size exceeds what remained: 5 remaining and a 5-lot trade leaves 0,
            // still unfilled.
            resting.filled = resting.remaining < 0;
            if (resting.filled) {
                filledCallback.accept(passiveId);
            }
        }
    }

    /**
     * A true keepActive re-enables trades; false leaves the flag as it is rather than clearing it.
     */
    private void endRun(boolean keepActive) {
        if (currentRun != null && currentRun.started) {
            stateCallback.accept(OrderEvent.END);
        }

        currentRun = null;

        if (keepActive) {
            active = true;
        }
    }

    @Override
    public void send(String orderId, boolean isBid, int price, int size) {
        endRun(true);
        orders.put(orderId, new RestingOrder(size));
    }

    @Override
    public void replace(String orderId, int price, int newRemaining) {
        endRun(true);

        RestingOrder resting = orders.get(orderId);
        // An order worn down to exactly 0 by trades is reported filled here, before its remaining
        // size is overwritten.
        if (!resting.filled && resting.remaining == 0) {
            resting.filled = true;
            filledCallback.accept(orderId);
        }

        resting.remaining = newRemaining;
    }

    @Override
    public void cancel(String orderId) {
        endRun(true);
        orders.remove(orderId);
    }

    @Override
    public void onDepth(boolean isBid, int price, int size) {
        endRun(false);
    }

}
