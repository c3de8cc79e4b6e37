/*
 * Drives an OrderTracker by hand with sends, replaces, cancels, depth updates and trades. Every
 * value its state and filled callbacks pass is recorded in one list, so each test checks exactly
 * which events fired and in what order.
 */
package app.orders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.TradeInfo;

class OrderTrackerTest {
    final OrderTracker tracker = new OrderTracker();
    final List<Object> seen = new ArrayList<>();

    /**
     * Both callbacks feed the same list, so run events and filled order ids are interleaved in the
     * order they are raised.
     */
    OrderTrackerTest() {
        tracker.setStateCallback(seen::add);
        tracker.setFilledCallback(seen::add);
    }

    /**
     * Every trade is at price 100; only the aggressor, side, passive order id and size vary.
     */
    void trade(String aggressor, boolean bid, String passive, int size) {
        tracker.onTrade(100, size, new TradeInfo(bid, aggressor, passive));
    }

    @Test
    void runOfDifferentAggressorsStartsAndOrderActionEndsIt() {
        trade("A", true, null, 5);               // no order action yet: ignored
        tracker.send("P", false, 101, 10);
        trade("A", true, null, 5);
        trade("A", true, null, 5);               // same aggressor: no run
        trade("B", true, null, 5);
        trade("C", true, null, 5);
        tracker.onDepth(true, 99, 3);            // ends the run
        trade("D", true, null, 5);
        trade("E", true, null, 5);
        tracker.cancel("P");
        // The depth update both ends the open run and counts as an order action, so the later
        // trades by D and E start a second run, which the cancel closes.
        assertEquals(List.of(OrderEvent.START, OrderEvent.END, OrderEvent.START, OrderEvent.END), seen);
    }

    @Test
    void sideFlipCancelsTheRunAndStopsTrackingUntilTheNextOrderAction() {
        tracker.send("P", false, 101, 10);
        trade("A", true, null, 1);
        trade("B", true, null, 1);
        trade("C", false, null, 1);
        trade("D", false, null, 1);
        trade("E", false, null, 1);
        tracker.replace("P", 101, 10);
        // Trades C to E switch from the bid side to the ask side, which cancels the run; they
        // start no new run, so the replace finds nothing open and no END follows.
        assertEquals(List.of(OrderEvent.START, OrderEvent.CANCEL), seen);
    }

    @Test
    void passiveOrderIsFilledWhenTradedBeyondItsSizeOrRefilledAtZero() {
        tracker.send("P", false, 101, 10);
        tracker.send("Q", true, 99, 5);
        trade("A", true, "P", 10);
        trade("A", true, "P", 1);               // beyond 10
        trade("A", true, "P", 4);               // reported once
        trade("A", false, "Q", 5);              // exactly 5: not yet
        tracker.replace("Q", 99, 5);            // refilled at zero
        // P, of size 10, is reported once when its traded total passes 10 and not again at 15; Q,
        // traded exactly its 5, is reported only when the replace refills it.
        assertEquals(List.of("P", "Q"), seen);
    }
}
