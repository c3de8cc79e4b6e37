/*
 * Checks the rules beneath the absorption indicator's output, each against numbers worked out by
 * hand. It covers which trades form a chain and how large the chain counts, where the size limit
 * falls, how final trades reach the event store, how long one alert covers a chain, how alert text
 * and the size estimate are formed, and how price levels merge. Most tests feed trades to a fresh
 * Host through the helpers of AbsorptionIndicatorTest, then read back what the indicator marked,
 * drew, generated or alerted. The chain and merge rules are called directly on a deque of
 * TradeEvents and on PriceLevel.
 */
package velox.indicators.absorption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static velox.indicators.absorption.AbsorptionIndicatorTest.ALIAS;
import static velox.indicators.absorption.AbsorptionIndicatorTest.MS;
import static velox.indicators.absorption.AbsorptionIndicatorTest.S;
import static velox.indicators.absorption.AbsorptionIndicatorTest.T0;
import static velox.indicators.absorption.AbsorptionIndicatorTest.shapes;
import static velox.indicators.absorption.AbsorptionIndicatorTest.start;
import static velox.indicators.absorption.AbsorptionIndicatorTest.trade;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.Host;
import velox.api.layer1.data.InstrumentInfo;

/** The rules the absorption indicator rests on, where a fault would hide behind its visible results. */
class AbsorptionRulesTest {
    final Host host = new Host();

    /**
     * soundMillisPerChar is static, so zero makes the alerts of every Host in the JVM finish at
     * once, including those of tests that run later.
     */
    @BeforeAll
    static void silentAlerts() {
        Host.soundMillisPerChar = 0;
    }

    /**
     * The trade is appended before it is marked, so its own size is part of every chain it belongs
     * to; the window of 10 is in the same units as the times passed here.
     */
    static TradeEvent mark(Deque<TradeEvent> trades, Settings settings, long time, double price, int size, boolean isBid) {
        TradeEvent trade = new TradeEvent(time, price, size, isBid);
        trades.add(trade);
        AbsorptionIndicatorBase.markAbsorbed(trade, trades, 10, settings);
        return trade;
    }

    @Test
    void markAbsorbedCountsOneSideAndPriceWithinTheWindowAndOnlyRaises() {
        Settings settings = new Settings();
        Deque<TradeEvent> trades = new ArrayDeque<>();
        // Worked chains: b at 10 joins a for 40 + 20 = 60 and lifts a to 60; c at 11 pairs only
        // with b for 20 + 5 = 25, while b keeps its 60; the trades at 101 or on the ask side stay
        // alone at 50 and 30.
        TradeEvent a = mark(trades, settings, 0, 100, 40, true);
        TradeEvent otherPrice = mark(trades, settings, 5, 101, 50, true);
        TradeEvent otherSide = mark(trades, settings, 6, 100, 30, false);
        TradeEvent b = mark(trades, settings, 10, 100, 20, true); // a at the window's start still counts
        TradeEvent c = mark(trades, settings, 11, 100, 5, true);  // a has left the window
        assertEquals(List.of(60, 50, 30, 60, 25), List.of(a.maxChainSize, otherPrice.maxChainSize,
                otherSide.maxChainSize, b.maxChainSize, c.maxChainSize));

        settings.isSweeps = true;
        settings.priceMatters = false;
        settings.minLevels = 2;
        trades.clear();
        TradeEvent oneLevel = mark(trades, settings, 0, 100, 40, true);
        mark(trades, settings, 1, 100, 40, true);
        // Two trades at 100 make 80 over a single level, below minLevels, so no size is written.
        assertEquals(0, oneLevel.maxChainSize);
        mark(trades, settings, 2, 102, 40, true);
        // The trade at 102 adds a second level, and the chain of all three, 3 × 40 = 120, is
        // written back to the first trade too.
        assertEquals(120, oneLevel.maxChainSize);
    }

    @Test
    void theSizeLimitIsTheSmallestRawSizeThatReachesIt() throws Exception {
        // The limit is checked right at its edge: the bid pair sums 60 + 52 = 112 and must stay
        // unmarked, while the ask pair sums 60 + 53 = 113 and must count.
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 100);
        indicator.getSettings(ALIAS).sizeLimit = 1.13; // x 100 is 112.99999999999999
        trade(host, T0, 4000, 60, true);
        trade(host, T0 + 2 * MS, 4000, 52, true);  // 112: below the limit
        trade(host, T0 + 6 * S, 3998, 60, false);
        trade(host, T0 + 6 * S + 2 * MS, 3998, 53, false); // 113
        trade(host, T0 + 7 * S, 4002, 1, true);
        OrderQueues marked = indicator.collectTrades(T0, T0 + 8 * S, ALIAS);
        assertEquals(List.of(0, 2), List.of(marked.bids.size(), marked.asks.size()));
        host.showWholeFeed();
        // With the whole feed in view, every shape has to sit at 3998, so nothing may be drawn for
        // the 112 bid pair at 4000.
        assertEquals(List.of(3998.0, 3998.0, 3998.0), shapes(host).stream().map(i -> i.y1.dataY()).collect(Collectors.toList()));
    }

    @Test
    void theGeneratorHandsEachFinalTradeOverOnce() throws Exception {
        start(host, AbsorptionIndicator.class, 1);
        // Two trades share T0, and the rest follow after gaps of 1 ms, 20 ms and 5 s. Each has its
        // own size, 1 to 8, so every event can be matched to its trade. All trades except the last
        // are expected once each, in feed order.
        long[] times = { T0, T0, T0, T0 + MS, T0 + 20 * MS, T0 + 21 * MS, T0 + 5 * S, T0 + 5 * S + 20 * MS };
        for (int i = 0; i < times.length; i++) { // later trades walk the final ones again; the gap drops them
            trade(host, times[i], 4000 + i, 1 + i, true);
        }
        // The Host stores a clone of each handed-over event, sorted by time with equal times kept
        // in arrival order, so a repeat would show as a duplicate entry.
        List<String> handedOver = host.getGeneratedEvents(AbsorptionIndicator.class, ALIAS).stream()
                .map(e -> e.getTime() + "/" + ((TradeEvent) e).size).collect(Collectors.toList());
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < times.length - 1; i++) {
            expected.add(times[i] + "/" + (1 + i));
        }
        assertEquals(expected, handedOver);
    }

    @Test
    void anAlertHoldsForTheTimeLimitWhileItsChainGoesOn() throws Exception {
        // Host.getSettings caches the object per add-on class, alias and settings class, so the
        // indicator, asking after attach with the same key, starts with these values.
        Settings settings = host.getSettings(AbsorptionIndicator.class, ALIAS, Settings.class);
        settings.setTimeLimitMillis(10_000); // longer than the 5 s between alerts, as this feed allows
        settings.alertEnabled = true;
        // attach ticks every instrument already added, and the 0.25 step turns the fed prices 4000
        // and 4004 into the 1000 and 1001 of the alert texts.
        host.addInstrument(ALIAS, new InstrumentInfo("ESZ6", "CME",
                "ESZ6@EXT:velox.api.layer0.adapters.truedata.TrueDataProvider", 0.25, 1), false);
        host.attach(AbsorptionIndicator.class);
        for (long t : new long[] { T0, T0 + MS, T0 + 6 * S, T0 + 6 * S + MS }) { // one chain: one alert
            trade(host, t, 4000, 60, true);
        }
        trade(host, T0 + 20 * S, 4004, 60, true);
        trade(host, T0 + 20 * S + MS, 4004, 60, true);
        AbsorptionIndicatorTest.await(() -> host.getSoundAlerts().size() >= 2);
        assertEquals(List.of("Absorption ESZ6 sellers at 1000", "Absorption ESZ6 sellers at 1001"),
                host.getSoundAlerts().stream().map(a -> a.message.textInfo).collect(Collectors.toList()));
    }

    @Test
    void formatAlertFillsEveryPlaceholderWithRoundedValues() throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        // $INSTRUMENT gives the whole alias and $INSTR the part before @; with isBid false, $SIDE
        // is sellers and $PASSIVE_SIDE is buyers; 1000.125 and 12.345 round to two decimals.
        indicator.getSettings(ALIAS).alertTemplate = "$INSTRUMENT $INSTR $PASSIVE_SIDE $SIDE $PRICE $VOLUME";
        assertEquals("ESZ6@RITHMIC ESZ6 buyers sellers 1000.13 12.35",
                indicator.formatAlert(ALIAS, 1000.125, 12.345, 0.25, 100, false));
        // An alias without @ gives itself for $INSTR, isBid true gives buyers, and whole values
        // print without decimals, so 50.0 becomes 50 and 3.0 becomes 3.
        indicator.getSettings("CL").alertTemplate = "$INSTR $SIDE $PRICE $VOLUME";
        assertEquals("CL buyers 50 3", indicator.formatAlert("CL", 50.0, 3.0, 0.01, 1, true));
    }

    @Test
    void theSdEstimateUsesFixedClustersPerPriceAndSide() throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        // Clusters are kept apart by price and by side, so the ask at 4000 and the bid at 4001
        // each stand alone; the trade at 12 ms starts a new cluster although it comes only 4 ms
        // after the previous trade.
        trade(host, T0, 4000, 10, true);
        trade(host, T0 + 8 * MS, 4000, 10, true);  // same 10 ms cluster: 20
        trade(host, T0 + 12 * MS, 4000, 30, true); // past the cluster's fixed end: 30
        trade(host, T0 + 13 * MS, 4000, 40, false);
        trade(host, T0 + 14 * MS, 4001, 50, true);
        // This trade at T0 + S lies on the end of the estimated range and is left out of the
        // expected clusters.
        trade(host, T0 + S, 4002, 1, true);
        // With a multiplier of 1 the limit is the mean plus one SD; deviations of ±15 and ±5 give
        // a variance of (225 + 25 + 25 + 225) / 4 = 125.
        indicator.getSettings(ALIAS).sdMultiplier = 1;
        indicator.updateSdEstimate(T0, T0 + S, ALIAS);
        Host.flushEdt();
        // clusters 20, 30, 40, 50: mean 35 + population SD 11.18 = 46.18
        assertEquals(46.0, indicator.getSettings(ALIAS).sizeLimit);
    }

    @Test
    void priceLevelsMergeBySizeWeightedPriceAndTime() {
        // Size weights the merge: 10 at time 1000 and price 100, with 30 at time 2000 and price
        // 104, gives (10 × 1000 + 30 × 2000) / 40 = 1750 and (10 × 100 + 30 × 104) / 40 = 103.
        PriceLevel level = new PriceLevel(1000, 100, 10, true, null);
        level.mergeTrade(new TradeEvent(2000, 104, 30, true));
        level.mergeTrade(new TradeEvent(9000, 200, 0, true)); // no size: nothing moves
        assertEquals(List.of(1750L, 103.0, 40), List.of(level.timestamp, level.price, level.size));
        // An equal size of 40 pulls halfway: time (1750 + 3750) / 2 = 2750 and price (103 + 113) /
        // 2 = 108.
        level.mergeLevel(new PriceLevel(3750, 113, 40, true, null));
        assertEquals(List.of(2750L, 108.0, 80), List.of(level.timestamp, level.price, level.size));
    }
}
