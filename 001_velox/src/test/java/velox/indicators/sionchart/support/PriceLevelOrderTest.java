/*
 * IcebergOrder keeps itself in a shared map keyed by price, then by order id. These tests check
 * that price changes move it between levels and that finishing removes it.
 */
package velox.indicators.sionchart.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import velox.indicators.sionchart.IcebergOrder;
import velox.indicators.sionchart.OrderEventType;

class PriceLevelOrderTest {
    /**
     * Shared by every order a test creates. Each constructor registers its order under its price.
     */
    final Map<Integer, Map<String, PriceLevelOrder>> levels = new TreeMap<>();

    @Test
    void priceChangeMovesTheOrderToItsNewLevelWithAMovementEvent() {
        IcebergOrder a = new IcebergOrder("A", true, 100, 5, 0, levels);
        IcebergOrder b = new IcebergOrder("B", true, 100, 3, 0, levels);

        // A size change at the same price records no event. The new size 8 also becomes
        // initialSize.
        a.update(100, 8, 10);                  // size only: no event
        // The move takes A out of level 100, leaving only B there, and records one MOVEMENT at
        // 101. A size of 0 leaves the size at 8.
        a.update(101, 0, 20);                  // move; size 0 keeps the size

        assertEquals(List.of(100, 101), List.copyOf(levels.keySet()));
        assertEquals(List.of(b), List.copyOf(levels.get(100).values()));
        assertEquals(List.of(OrderEventType.MOVEMENT), a.events.stream().map(e -> e.type).toList());
        assertEquals(101, a.events.get(0).price);
        assertEquals(8, a.size);
        assertEquals(8, a.initialSize);
    }

    @Test
    void finishRemovesTheOrderAsExecutedWhenNothingIsLeftElseAsCancelled() {
        IcebergOrder executed = new IcebergOrder("A", false, 100, 5, 0, levels);
        IcebergOrder cancelled = new IcebergOrder("B", false, 100, 5, 0, levels);
        // The trade uses up all 5, so finishing records EXECUTION. The order with nothing traded
        // is recorded as CANCELLATION at its finish time. Once both are removed, their emptied
        // level is removed too, leaving the map empty.
        executed.addTrade(5, 100, 5);

        executed.finish(10);
        cancelled.finish(11);

        assertEquals(OrderEventType.EXECUTION, executed.events.get(executed.events.size() - 1).type);
        assertEquals(OrderEventType.CANCELLATION, cancelled.events.get(0).type);
        assertEquals(11, cancelled.events.get(0).time);
        assertFalse(executed.active);
        assertEquals(Map.of(), levels);
    }
}
