/*
 * Unit tests of IcebergAggregate merging and label building. Each test uses the painter and
 * settings created by attaching SitIndicator to a Host for one instrument, and detaches it
 * afterwards. Aggregates are built around fresh IcebergOrders that share one level map.
 */
package velox.indicators.sionchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import velox.api.layer1.data.InstrumentInfo;
import velox.indicators.sionchart.support.PriceLevelOrder;

class IcebergAggregateTest {
    final Host host = new Host();
    /**
     * Shared price-level map that is handed to every IcebergOrder the tests create.
     */
    final Map<Integer, Map<String, PriceLevelOrder>> levels = new TreeMap<>();
    SitIcebergPainter painter;
    SitIndicatorSettings settings;

    @BeforeEach
    void attach() throws Exception {
        host.addInstrument("ESH5@RITHMIC", new InstrumentInfo("ESH5", "CME", "FUTURES", 0.25, 1), true);
        host.attach(SitIndicator.class);
        painter = (SitIcebergPainter) host.getPainters().get(0).painter;
        settings = painter.settings;
    }

    @AfterEach
    void detach() {
        host.detach(SitIndicator.class);
    }

    /** An aggregate of one event of an order that has traded {@code traded}. */
    IcebergAggregate aggregate(OrderEventType type, long time, int price, int size, int traded, boolean pending) {
        // The order id is "o" plus the time, so aggregates with different times refer to distinct
        // orders.
        IcebergOrder order = new IcebergOrder("o" + time, true, price, 100, 0, levels);
        order.addTrade(0, price, traded);
        // The aggregate is always for the buy side; only the pending flag varies.
        return new IcebergAggregate(new OrderEvent(type, time, price, size, order), true, pending, false, painter);
    }

    @Test
    void mergingWeightsPriceAndTimeByVolumeAndPendingOnesGiveWay() {
        IcebergAggregate merged = aggregate(OrderEventType.EXECUTION, 100, 100, 10, 30, false);
        merged.mergeAggregate(aggregate(OrderEventType.CANCELLATION, 150, 90, 50, 99, true));   // no effect
        merged.mergeAggregate(aggregate(OrderEventType.CANCELLATION, 200, 104, 30, 20, false));
        // The pending cancellation is ignored; the others weight by volume, 10 and 30: time
        // (100·10 + 200·30)/40 = 175 and price (100·10 + 104·30)/40 = 103. The volume is 40, the
        // count is the traded 30 + 20 = 50, and there are two orders.
        assertEquals(List.of(175L, 103, 40, 50, 2),
                List.of(merged.time, merged.price, merged.totalVolume, merged.totalCount(), merged.orders.size()));

        IcebergAggregate pending = aggregate(OrderEventType.TRADE, 0, 80, 5, 5, true);
        // A pending aggregate that merges a non-pending one takes on its state: it is no longer
        // pending and takes its time 175, price 103 and count 50.
        pending.mergeAggregate(merged);             // the non-pending one takes its place
        assertEquals(List.of(false, 175L, 103, 50), List.of(pending.isPending, pending.time, pending.price, pending.totalCount()));
    }

    @Test
    void largeVolumesAtHighPricesAverageWithoutOverflow() {
        // 24000·100000 is above Integer.MAX_VALUE, so the weighted average must not be formed in
        // int: (24000 + 24002)/2 gives 24001.
        IcebergAggregate merged = aggregate(OrderEventType.EXECUTION, 100, 24000, 100_000, 1, false);
        merged.mergeAggregate(aggregate(OrderEventType.CANCELLATION, 100, 24002, 100_000, 1, false));
        assertEquals(24001, merged.price);
        IcebergOrder order = new IcebergOrder("t", true, 24004, 100, 0, levels);
        merged.mergeEvent(new OrderEvent(OrderEventType.TRADE, 100, 24004, 200_000, order), false);
        // Merging 200000 at 24004 into 200000 at 24001 gives 24002.5, which the aggregate stores
        // as 24002.
        assertEquals(24002, merged.price);
    }

    @Test
    void labelShowsLettersTotalsVolumesAndCountsAsSet() {
        IcebergAggregate ec = aggregate(OrderEventType.EXECUTION, 100, 100, 10, 30, false);
        ec.mergeAggregate(aggregate(OrderEventType.CANCELLATION, 200, 104, 30, 20, false));
        IcebergAggregate trade = aggregate(OrderEventType.TRADE, 100, 100, 7, 7, false);
        IcebergAggregate stop = aggregate(OrderEventType.STOP, 100, 100, 7, 12, false);
        stop.mergeAggregate(aggregate(OrderEventType.STOP, 100, 100, 5, 5, false));

        // Defaults: the combined E/C aggregate shows its count 50, a trade shows nothing, and the
        // stops show their traded total 12 + 5 = 17.
        assertEquals(List.of("50", "", "17"), List.of(ec.buildLabel(settings), trade.buildLabel(settings), stop.buildLabel(settings)));
        settings.showLetters = true;
        settings.showEventVolumes = true;
        settings.showStopsTotals = false;
        settings.showStopsNumber = true;
        // With letters and event volumes on, E/C becomes "E:50" and the trade "T(7)"; with stop
        // totals off and stop numbers on, the stops show only "/2", their two orders.
        assertEquals(List.of("E:50", "T(7)", "/2"), List.of(ec.buildLabel(settings), trade.buildLabel(settings), stop.buildLabel(settings)));
        settings.aggregateEC = false;
        settings.showIcebergsNumber = true;
        // Splitting E and C gives each its own count, 30 and 20, and the iceberg number adds "/2".
        assertEquals("E:30/C:20/2", ec.buildLabel(settings));
    }
}
