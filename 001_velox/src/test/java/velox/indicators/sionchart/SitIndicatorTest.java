/*
 * Drives the stops and icebergs indicator end to end through a Host. Each test adds the ES
 * instrument and attaches SitIndicator, replays the fixed FEED of sends, replaces, cancels, trades
 * and one notification, then inspects the indicator's trackers, the painter's canvases, sound
 * alerts, Telegram messages or settings. Private fields are read by name through reflection with
 * field, and results that arrive later, such as dialogs, alerts and spinner values, are polled
 * with await for up to ten seconds. Tests that need non-default settings fetch and edit them with
 * settings() before start().
 */
package velox.indicators.sionchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.TelegramStandIn;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativePixelVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory.ScreenSpaceCanvasType;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;

/** The stops & icebergs indicator, driven through the stand-in host. */
class SitIndicatorTest {
    static final String ES = "ESH5@RITHMIC";
    /**
     * Base time in nanoseconds. play adds each feed line's millisecond offset times 1_000_000, so
     * "100,TRADE,..." lands at T + 100_000_000.
     */
    static final long T = 1_735_828_200_000_000_000L;
    /** ms after T, then the event as in the runner's feed (without the alias). */
    static final String[] FEED = {
            "0,SEND,S1,SELL,24001,20", "0,SEND,S2,SELL,24002,50", "0,SEND,S6,SELL,24003,20", "0,SEND,B1,BUY,23999,25",
            "1,SEND,S1,SELL,24001,100", "1,REPLACE,X,24000,5",    // a repeated send and an unknown id: the guard drops them
            "100,TRADE,24001,30,BUY,A1,S1",     // S1 shows 20 and trades 30: iceberg
            "102,REPLACE,S1,24001,20", "103,TRADE,24001,30,BUY,A1,S1", "150,REPLACE,S1,24002,20",
            "160,TRADE,24003,25,BUY,A4,S6", "170,REPLACE,S6,24003,20",
            "200,TRADE,24002,30,BUY,X1,S2",     // stop run X1..X3 over two levels, ended by a new order
            "201,TRADE,24002,20,BUY,X2,S2", "202,TRADE,24003,40,BUY,X3,", "210,SEND,S5,SELL,24005,40",
            "400,CANCEL,S1", "401,CANCEL,S6",
            "450,NOTIFY,Aggregating market data events in order to keep up with the data flow",
            "500,TRADE,24005,5,BUY,Y1,S5", "501,TRADE,24005,5,BUY,Y2,S5", "502,TRADE,23998,5,SELL,Z1,", // side flip
            "590,SEND,B4,BUY,23997,30",
            "591,TRADE,23997,5,SELL,V1,B4", "592,TRADE,23997,5,SELL,V2,B4", "593,TRADE,23997,6,SELL,V3,B4", // one level
            "595,CANCEL,B4",
            "600,TRADE,23999,25,SELL,A3,B1",    // B1 trades exactly its 25 and is refilled at zero
            "601,REPLACE,B1,23999,25", "603,TRADE,23999,25,SELL,A3,B1", "650,CANCEL,B1",
            "700,TRADE,24005,40,BUY,W1,S5"};    // S5 shows 40 and trades 50: an active iceberg

    /**
     * JUnit makes a new test instance for each test method by default, so every test gets its own
     * Host with no instruments, settings or listeners carried over.
     */
    final Host host = new Host();

    {
        // An instance initializer, so it runs for every test. The field is static, so the zero
        // applies to every Host in the JVM.
        Host.soundMillisPerChar = 0;
    }

    /**
     * Detaches first, then disposes every window on the Swing thread, including dialogs such as
     * "No MBO data". This keeps a later test's scan for visible dialogs from seeing windows left
     * by an earlier one.
     */
    @AfterEach
    void detach() throws Exception {
        host.detach(SitIndicator.class);
        SwingUtilities.invokeAndWait(() -> List.of(Window.getWindows()).forEach(Window::dispose));
    }

    /**
     * The settings object the host keeps for SitIndicator on ES. Tests change it before start(),
     * and the threshold tests read back the values the indicator writes into it.
     */
    SitIndicatorSettings settings() {
        return host.getSettings(SitIndicator.class, ES, SitIndicatorSettings.class);
    }

    /**
     * Adds ES as a futures instrument with tick size 0.25 and the flag true. In the initialize
     * test, that flag alone separates the enabled ES from the disabled RTYH5@RITHMIC.
     */
    SitIndicator start() throws Exception {
        host.addInstrument(ES, new InstrumentInfo("ESH5", "CME", "FUTURES", 0.25, 1), true);
        return (SitIndicator) host.attach(SitIndicator.class);
    }

    /**
     * Turns each FEED line into one host call at T plus its millisecond offset. For SEND the
     * fields are id, side, price and size. For REPLACE they are id, price and size. For TRADE they
     * are price, size, aggressor side and the two order ids.
     */
    static void play(Host host) {
        for (String line : FEED) {
            // The limit of -1 keeps trailing empty fields. Without it,
            // "202,TRADE,24003,40,BUY,X3," would split into six fields, and reading f[6] would
            // throw instead of giving "".
            String[] f = line.split(",", -1);
            long t = T + Long.parseLong(f[0]) * 1_000_000;
            switch (f[1]) {
                case "SEND" -> host.send(t, ES, f[2], f[3].equals("BUY"), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
                case "REPLACE" -> host.replace(t, ES, f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
                case "CANCEL" -> host.cancel(t, ES, f[2]);
                // An empty last field, a trade with no resting order named, becomes a null id
                // rather than "".
                case "TRADE" -> host.trade(t, ES, Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                        new TradeInfo(f[4].equals("BUY"), f[5], f[6].isEmpty() ? null : f[6]));
                // Any kind other than the four named ones, here only NOTIFY, sends f[2] as
                // notification text. The text therefore must not contain a comma, or it would be
                // cut at the first one.
                default -> host.notification(t, f[2]);
            }
        }
    }

    /**
     * Reads a field declared directly on the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException. The cast is unchecked: a wrong V fails only where
     * the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    static <V> V field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (V) f.get(o);
    }

    /**
     * Streams the list while holding its lock, so a writer that also locks the list cannot change
     * it mid-read. Each event is formatted as "type price size tradedSize", joined by ", ", the
     * shape the expected strings use.
     */
    static String events(List<OrderEvent> list) {
        synchronized (list) {
            return list.stream().map(e -> e.type + " " + e.price + " " + e.size + " " + e.tradedSize)
                    .collect(Collectors.joining(", "));
        }
    }

    /**
     * The condition is tested before the deadline, so one that already holds returns at once.
     * Otherwise it polls every 10 ms and fails with "timed out" after ten seconds.
     */
    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /**
     * Of the four aliases, only ES (RITHMIC, flag true) and YMH5@Copy are expected to be enabled,
     * registered as listeners and given a painter. NQH5@CQG and RTYH5@RITHMIC (flag false) are
     * refused, each raising one dialog.
     */
    @Test
    void initializeEnablesOnlyMboInstrumentsOfRithmicOrCopy() throws Exception {
        InstrumentInfo info = new InstrumentInfo("X", "CME", "FUTURES", 0.25, 1);
        host.addInstrument(ES, info, true);
        host.addInstrument("YMH5@Copy", info, true);
        host.addInstrument("NQH5@CQG", info, true);
        host.addInstrument("RTYH5@RITHMIC", info, false);
        host.attach(SitIndicator.class);

        Map<String, Boolean> enabled = new java.util.TreeMap<>();
        for (String alias : List.of(ES, "YMH5@Copy", "NQH5@CQG", "RTYH5@RITHMIC")) {
            SitIndicator indicator = (SitIndicator) host.getAddon(SitIndicator.class, alias);
            // An alias counts as enabled only if the indicator's own flag is set and the host also
            // lists it as a listener.
            enabled.put(alias, indicator.enabled && host.getListeners().contains(indicator));
        }
        assertEquals(Map.of(ES, true, "YMH5@Copy", true, "NQH5@CQG", false, "RTYH5@RITHMIC", false), enabled);
        assertEquals(Set.of(ES, "YMH5@Copy"), host.getPainters().stream().map(p -> p.alias).collect(Collectors.toSet()));
        Set<String> titles = new TreeSet<>();
        // The set keeps growing across polls and is never cleared, so a dialog seen once still
        // counts even if it closes before the second appears. The TreeSet collapses repeated
        // titles, so the loop ends only when two distinct titles have been seen.
        await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog d && d.isVisible()) {
                    titles.add(d.getTitle());
                }
            }
            return titles.size() == 2;
        });
        assertEquals(Set.of("Instrument type is not supported", "No MBO data"), titles);

        // Unticking ES must leave only the YMH5@Copy painter, send a sound-alert cancel message
        // and shut down all four of ES's executors.
        SitIndicator es = (SitIndicator) host.getAddon(SitIndicator.class, ES);
        host.untick(SitIndicator.class, ES);
        assertEquals(List.of("YMH5@Copy"), host.getPainters().stream().map(p -> p.alias).toList());
        assertTrue(host.getSentMessages().stream().anyMatch(m -> m instanceof Layer1ApiSoundAlertCancelMessage));
        for (String pool : List.of("stopsExecutor", "icebergsExecutor", "snapshotExecutor", "telegramExecutor")) {
            // The explicit <ExecutorService> is needed because, with no target type, V would be
            // inferred as Object, which has no isShutdown.
            assertTrue(SitIndicatorTest.<ExecutorService>field(es, pool).isShutdown(), pool);
        }
    }

    /**
     * Ask side: S1 shows 20 and trades 30 (DETECTION, traded 30), is refilled and trades 30 more
     * (TRADE, 60), moves to 24002 (MOVEMENT), then is cancelled. S6 shows 20 and trades 25, then
     * is cancelled. S5 shows 40 and trades 5+5+40 = 50. S2 trades exactly its shown 50, and B4
     * trades less than its 30, so neither appears.
     */
    @Test
    void passiveOrderTradedBeyondItsShownSizeBecomesAnIceberg() throws Exception {
        SitIndicator indicator = start();
        play(host);

        IcebergTracker tracker = field(indicator, "icebergTracker");
        assertEquals("DETECTION 24001 30 30, TRADE 24001 30 60, MOVEMENT 24002 0 60, DETECTION 24003 25 25, "
                + "CANCELLATION 24002 0 60, CANCELLATION 24003 0 25, DETECTION 24005 50 50", events(tracker.askEvents));
        // B1 trades exactly its 25, which is still a detection, and after a refill trades 25 more
        // for 50. Its later cancel is recorded as EXECUTION rather than CANCELLATION.
        assertEquals("DETECTION 23999 25 25, TRADE 23999 25 50, EXECUTION 23999 0 50", events(tracker.bidEvents));
    }

    /**
     * X1..X3 are buy trades over 24002 and 24003 with different aggressors, so they form one
     * bid-side chain. The last event's traded size of 60 equals the chain's totalVolume. Y1 and Y2
     * are followed by the sell Z1, and that side flip leaves no chain. V1..V3 form the second,
     * ask-side chain.
     */
    @Test
    void runOfTradesByDifferentAggressorsBecomesAStopChainAndASideFlipDropsIt() throws Exception {
        SitIndicator indicator = start();
        // System.err is swapped for a buffer so the indicator's "Inconsistent MBO data" report can
        // be checked. The finally block restores it even if play throws, so later tests print
        // normally.
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            play(host);
        } finally {
            System.setErr(stderr);
        }

        StopChainTracker tracker = field(indicator, "stopChainTracker");
        assertEquals(2, tracker.stopChains.size());
        StopChain run = tracker.stopChains.get(0);
        assertEquals("STOP 24002 20 20, STOP 24003 40 60", events(run.orders));
        assertTrue(run.bidSide);
        assertEquals(60, run.totalVolume);
        assertEquals("STOP 23997 5 5, STOP 23997 6 11", events(tracker.stopChains.get(1).orders));
        assertFalse(tracker.stopChains.get(1).bidSide);
        assertTrue(err.toString().contains("Inconsistent MBO data for ESH5@RITHMIC"), err.toString());
    }

    /**
     * Colours are set before start(). Labels are read as "ms@price" plus "+" above or "-" below
     * the price, sorted. After each settings change, showWholeFeed is called again so the canvases
     * are redrawn with the new values.
     */
    @Test
    void painterDrawsIcebergsStopsLinesAndAggregationNotices() throws Exception {
        SitIndicatorSettings s = settings();
        s.icebergsBidColor = Color.GREEN;
        s.icebergsAskColor = Color.MAGENTA;
        start();
        play(host);
        host.showWholeFeed();
        Host.Painter painter = host.getPainters(ES).get(0);
        Host.Canvas heatmap = painter.canvases.stream().filter(c -> c.type == ScreenSpaceCanvasType.HEATMAP).findFirst().get();
        Host.Canvas right = painter.canvases.stream().filter(c -> c.type == ScreenSpaceCanvasType.RIGHT_OF_TIMELINE).findFirst().get();

        // labels at the event, above (+) or below (-) the price: S1+S6 cancelled (aggregated), B1 executed, the two stop runs
        assertEquals(List.of("202@24003+", "400@24002+", "593@23997-", "650@23999-"), labels(heatmap));
        // All one-pixel line segments at 24001 (S1, ask) use the ask colour, and all those at
        // 23999 (B1, bid) use the bid colour.
        assertEquals(Set.of(Color.MAGENTA.getRGB()), lineColours(heatmap, 24001));
        assertEquals(Set.of(Color.GREEN.getRGB()), lineColours(heatmap, 23999));
        // Only S5 is still live at the end of the feed, so the right-of-timeline canvas holds a
        // single shape at 24005.
        assertEquals(List.of(24005.0), right.getShapes().stream().map(i -> i.y1.dataY()).toList());
        // The NOTIFY line at 450 ms shows up as a notice line whose x is exactly T + 450 ms.
        assertTrue(heatmap.getShapes().stream().anyMatch(i -> i.x1.dataX() == T + 450_000_000 && isNoticeLine(i)));

        // With letters turned on, the same label is redrawn wider than without them.
        int plain = label(heatmap, "400@24002+").getImage().getReadOnlyImage().getWidth();
        s.showLetters = true;
        host.showWholeFeed();
        assertTrue(label(heatmap, "400@24002+").getImage().getReadOnlyImage().getWidth() > plain);

        // With aggregation off, S6's cancellation at 401 gets its own label instead of sharing
        // S1's at 400. Against threshold 55, S1 (60) stays fully opaque at alpha 255, while B1
        // (50) is drawn faded below alpha 100.
        s.icebergsNotAggregated = true;
        s.icebergsThreshold = 55;                  // B1 (50) and S6 (25) are filtered: faded
        host.showWholeFeed();
        assertEquals(List.of("202@24003+", "400@24002+", "401@24003+", "593@23997-", "650@23999-"), labels(heatmap));
        assertEquals(255, alpha(label(heatmap, "400@24002+")));
        assertTrue(alpha(label(heatmap, "650@23999-")) < 100);
        // Hiding filtered icons removes the faded 401 and 650 labels. Turning off aggregation
        // lines removes the 450 ms notice line.
        s.icebergsShowHiddenIcons = false;
        s.showAggregationLines = false;
        host.showWholeFeed();
        assertEquals(List.of("202@24003+", "400@24002+", "593@23997-"), labels(heatmap));
        assertFalse(heatmap.getShapes().stream().anyMatch(SitIndicatorTest::isNoticeLine));
    }

    /**
     * Four sound alerts are expected: S1 passes 40 at 60, B1 at 50 and S5 at 50, plus the X chain
     * of 60 over the stop threshold of 10. Prices are ticks times 0.25, so 24001 gives 6000.25.
     * The stop's 6000.67 matches the size-weighted mean (20×24002 + 40×24003)/60 ticks.
     */
    @Test
    void thresholdsReachedSendSoundAlertsAndTelegramMessages() throws Exception {
        TelegramStandIn telegram = new TelegramStandIn(Map.of("1:T", "bot"), List.of("42"));
        telegram.start();
        SitIndicatorSettings s = settings();
        s.icebergsAlertEnabled = true;
        s.icebergsAlertThreshold = 40;
        s.stopsAlertEnabled = true;
        s.stopsAlertThreshold = 10;
        s.showOnlyStopsTBPLAlerts = true;          // the one-level run V1..V3 (11) gives no alert
        s.telegramSettings.setToken("1:T");
        s.telegramSettings.setChatId("42");
        s.telegramSettings.setPrimaryEnabled(true); // icebergs only
        SitIndicator indicator = start();
        try {
            play(host);
            List<String> sounds = List.of("Iceberg ESH5 sell at 6000.25 crossed 40", "Stop ESH5 buy at 6000.67 volume 60",
                    "Iceberg ESH5 buy at 5999.75 crossed 40", "Iceberg ESH5 sell at 6001.25 crossed 40");
            // The alerts are sent asynchronously, so the test waits until all four have arrived
            // before comparing their texts in order.
            await(() -> host.getSoundAlerts().size() == 4);
            assertEquals(sounds, host.getSoundAlerts().stream().map(a -> a.message.textInfo).toList());
            // Shutting the executor down and awaiting its termination makes every queued Telegram
            // send finish before the messages are read.
            indicator.telegramExecutor.shutdown();
            assertTrue(indicator.telegramExecutor.awaitTermination(10, TimeUnit.SECONDS));
            // The messages are compared as sets because delivery order is not asserted. Only the
            // three iceberg texts are expected, since only the primary (iceberg) channel is
            // enabled.
            assertEquals(new TreeSet<>(List.of(sounds.get(0), sounds.get(2), sounds.get(3))),
                    new TreeSet<>(telegram.messages().get("42")));
        } finally {
            telegram.stop();
        }
    }

    /**
     * With chains of 60 and 11, the stop threshold is 35.5 + 2×24.5 = 84.5, capped at the largest
     * chain, 60. The alert threshold is 35.5 + 0.5×24.5 = 47.75, which the spinner holds as 47.
     * Before any chain exists, both automatic values are 0, replacing the manual 5 and 7.
     */
    @Test
    void automaticThresholdsAreMeanPlusSdTimesMultiplierCappedAtTheLargestSize() throws Exception {
        SitIndicatorSettings s = settings();
        s.stopsAutoThreshold = true;
        s.stopsThreshold = 5;
        s.stopsSdMultiplier = 2;
        s.stopsAlertEnabled = true;
        s.stopsAlertAutoThreshold = true;
        s.stopsAlertThreshold = 7;
        s.stopsAlertSdMultiplier = 0.5;
        s.icebergsThreshold = 9;                       // manual
        SitIndicator indicator = start();
        Host.flushEdt();
        assertEquals(List.of(0, 0), List.of(s.stopsThreshold, s.stopsAlertThreshold));   // no chains yet
        // Icebergs are on a manual threshold here, so checking with no icebergs must leave the 9
        // untouched.
        indicator.checkIcebergs(true);                 // no icebergs yet: the manual one stays
        Host.flushEdt();
        assertEquals(9, s.icebergsThreshold);

        play(host);                                    // chains of 60 and 11: mean 35.5, SD 24.5
        host.showWholeFeed();
        await(() -> indicator.stopsSettingsPanel.thresholdSpinner.getValue().equals(60)
                && indicator.alertManager.stopAlerts.thresholdSpinner.getValue().equals(47));
        assertEquals(List.of(60, 47), List.of(s.stopsThreshold, s.stopsAlertThreshold));
    }

    /**
     * Deviations of 60, 25 and 50 from their mean of 45 are 15, -20 and 5. Their squares sum to
     * 650, divided by 3 gives 216.7, and the square root is 14.7, so 45 + 14.7 gives 59. Including
     * the active 50 would change the mean, so it is not counted. With cancellations hidden, only
     * the executed 50 remains: mean 50, SD 0.
     */
    @Test
    void icebergThresholdCountsOnlyTheShownExecutedAndCancelledIcebergs() throws Exception {
        SitIndicatorSettings s = settings();
        s.icebergsAutoThreshold = true;
        SitIndicator indicator = start();
        play(host);                                    // cancelled 60 and 25, executed 50, active 50
        indicator.checkIcebergs(true);
        await(() -> indicator.icebergsSettings.thresholdSpinner.getValue().equals(59));    // mean 45 + SD 14.7
        s.showCancellation = false;
        indicator.checkIcebergs(true);
        await(() -> indicator.icebergsSettings.thresholdSpinner.getValue().equals(50));
        assertEquals(50, s.icebergsThreshold);
    }

    /**
     * Gives the millisecond offset from T, the price as an int, and "+" for a positive pixel
     * offset or "-" for zero or negative. The cast means it works only on icons whose vertical
     * coordinate is composite.
     */
    static String describe(CanvasIcon i) {
        return (i.x1.dataX() - T) / 1_000_000 + "@" + (int) i.y1.dataY()
                + (((CompositeVerticalCoordinate) i.y1).pixelOffset > 0 ? "+" : "-");
    }

    /**
     * Labels are the icons whose image is exactly 17 pixels tall; the 1×1 line segments and the
     * other shapes are left out.
     */
    static List<CanvasIcon> labelIcons(Host.Canvas canvas) {
        return canvas.getShapes().stream().filter(i -> i.getImage().getReadOnlyImage().getHeight() == 17).toList();
    }

    /**
     * The descriptions are sorted as text, so the comparison ignores drawing order. "202@..."
     * comes before "400@..." because it sorts by characters, not by number.
     */
    static List<String> labels(Host.Canvas canvas) {
        return labelIcons(canvas).stream().map(SitIndicatorTest::describe).sorted().toList();
    }

    /**
     * The first label with that description. get() throws NoSuchElementException when there is
     * none, which fails the test.
     */
    static CanvasIcon label(Host.Canvas canvas, String label) {
        return labelIcons(canvas).stream().filter(i -> describe(i).equals(label)).findFirst().get();
    }

    /**
     * A notice line is placed relative to the canvas's pixel zero rather than at a price, which is
     * what sets it apart from the labels and level lines.
     */
    static boolean isNoticeLine(CanvasIcon i) {
        return i.y1 instanceof RelativePixelVerticalCoordinate p && p.base == RelativePixelVerticalCoordinate.VERTICAL_PIXEL_ZERO;
    }

    /**
     * Samples the centre pixel, keeping its alpha channel through Color(int, true).
     */
    static int alpha(CanvasIcon icon) {
        java.awt.image.BufferedImage image = icon.getImage().getReadOnlyImage();
        return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2), true).getAlpha();
    }

    /**
     * The ARGB values of every 1×1 segment drawn at the given price. Because they go into a set,
     * many segments of one colour give a single entry.
     */
    static Set<Integer> lineColours(Host.Canvas canvas, int price) {
        return canvas.getShapes().stream().filter(i -> i.y1.dataY() == price && i.getImage().getReadOnlyImage().getWidth() == 1
                && i.getImage().getReadOnlyImage().getHeight() == 1)
                .map(i -> i.getImage().getReadOnlyImage().getRGB(0, 0)).collect(Collectors.toSet());
    }
}
