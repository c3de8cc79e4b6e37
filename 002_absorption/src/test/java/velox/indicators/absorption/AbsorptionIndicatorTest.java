/*
 * Drives the absorption indicator through a Host. start() adds ALIAS with a chosen size multiplier
 * and attaches an indicator class, and trade() feeds single trades. Tests then check generated
 * events, the trades collectTrades marks, shapes on the first painter canvas, sound alerts, panel
 * controls and settings saved across a restart. Swing work runs through onEdt, and panel controls
 * are found by walking the component tree with find.
 */
package velox.indicators.absorption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CanvasIcon;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.CompositeVerticalCoordinate;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas.RelativePixelHorizontalCoordinate;
import velox.api.layer1.messages.Layer1ApiSoundAlertCancelMessage;
import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;
import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;

/** The absorption indicator driven through the stand-in host; AbsorptionRulesTest holds the rules it rests on. */
class AbsorptionIndicatorTest {
    static final String ALIAS = "ESZ6@RITHMIC";
    /**
     * Nanosecond times: MS and S are one millisecond and one second, so T0 + 5 * MS is 5 ms after
     * the base.
     */
    static final long T0 = 1_700_000_000_000_000_000L, MS = 1_000_000L, S = 1_000_000_000L;

    final Host host = new Host();

    /**
     * Runs once for the class. The alert test raises the value temporarily and sets it back to 0
     * in its finally block.
     */
    @BeforeAll
    static void silentAlerts() {
        Host.soundMillisPerChar = 0;
    }

    /**
     * The size multiplier is passed through to the instrument. The automatic-mode test uses 10,
     * and its expected limit is divided by 10.
     */
    static <I extends AbsorptionIndicatorBase> I start(Host host, Class<I> type, double sizeMultiplier) throws Exception {
        host.addInstrument(ALIAS, new InstrumentInfo("ESZ6", "CME", "FUTURES", 0.25, sizeMultiplier), false);
        return type.cast(host.attach(type));
    }

    /**
     * Every trade carries the same two order ids, "a" and "p". Only time, price, size and
     * aggressor side differ.
     */
    static void trade(Host host, long time, double price, int size, boolean bidAggressor) {
        host.trade(time, ALIAS, price, size, new TradeInfo(bidAggressor, "a", "p"));
    }

    void trade(long time, double price, int size, boolean bidAggressor) {
        trade(host, time, price, size, bidAggressor);
    }

    /**
     * Runs the task on the Swing thread and waits for it. get() returns its result or rethrows its
     * failure wrapped in ExecutionException. invokeAndWait throws if called from the Swing thread
     * itself.
     */
    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> f = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(f);
        return f.get();
    }

    static void click(AbstractButton button) throws Exception {
        onEdt(() -> { button.doClick(); return null; });
    }

    static StrategyPanel[] panels(AbsorptionIndicatorBase indicator) throws Exception {
        return onEdt(() -> indicator.getCustomGuiFor(ALIAS, ""));
    }

    /**
     * Depth-first: each component is tested before its children, and the first match wins. Returns
     * null when nothing matches, so callers fail later with a NullPointerException.
     */
    static <T extends Component> T find(Component[] roots, Class<T> type, Predicate<T> p) {
        for (Component c : roots) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find(((Container) c).getComponents(), type, p) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Spinners are identified by the start of their tooltip; spinners without a tooltip are
     * skipped.
     */
    static JSpinner spinner(Component[] panels, String tooltipStart) {
        return find(panels, JSpinner.class, s -> s.getToolTipText() != null && s.getToolTipText().startsWith(tooltipStart));
    }

    /**
     * Polls every 5 ms and fails with "timed out" after five seconds. An already-true condition
     * returns at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(5);
        }
    }

    static List<Long> times(Collection<TradeEvent> trades) {
        return trades.stream().map(t -> t.time).collect(Collectors.toList());
    }

    /**
     * Reads only the first painter for ALIAS and its first canvas.
     */
    static List<CanvasIcon> shapes(Host host) {
        return host.getPainters(ALIAS).get(0).canvases.get(0).getShapes();
    }

    /**
     * The 3000 stored before start is read back as 10 after start, on the same settings object.
     * Untick and detach must each remove the generator and painter, tick restores them, and the
     * last message sent after detach is a sound-alert cancel.
     */
    @Test
    void theTickActivatesAndTheUntickDeactivates() throws Exception {
        host.getSettings(AbsorptionIndicator.class, ALIAS, Settings.class).setTimeLimitMillis(3000);
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        assertSame(host.getSettings(AbsorptionIndicator.class, ALIAS, Settings.class), indicator.getSettings(ALIAS));
        assertEquals(10, indicator.getSettings(ALIAS).getTimeLimitMillis());
        assertTrue(indicator.initialized && indicator.isStrategyEnabled(ALIAS));
        assertEquals(1, host.getGenerators(ALIAS).size());
        assertInstanceOf(AbsorptionHeatmapPainter.class, host.getPainters(ALIAS).get(0).painter);

        host.untick(AbsorptionIndicator.class, ALIAS);
        assertFalse(indicator.isStrategyEnabled(ALIAS));
        assertEquals(0, host.getGenerators(ALIAS).size());
        assertEquals(0, host.getPainters(ALIAS).size());

        host.tick(AbsorptionIndicator.class, ALIAS);
        assertEquals(1, host.getGenerators(ALIAS).size());
        assertEquals(1, host.getPainters(ALIAS).size());
        host.detach(AbsorptionIndicator.class);
        assertEquals(0, host.getGenerators(ALIAS).size());
        assertEquals(0, host.getPainters(ALIAS).size());
        List<Object> sent = host.getSentMessages();
        assertInstanceOf(Layer1ApiSoundAlertCancelMessage.class, sent.get(sent.size() - 1));
    }

    /**
     * Generated maxChainSize values: the first two trades share side and price within 10 ms, so
     * both report 60 + 50 = 110. The other-side, other-price and later trades each stand alone.
     * The trade at 2 s is not handed over yet. Marking keeps chains of at least 100, so the 60-lot
     * trades are left out and no ask is marked.
     */
    @Test
    void chainsOfOneSideAndPriceWithinTheLimitAreMarked() throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        trade(T0, 4000, 60, true);
        trade(T0 + 5 * MS, 4000, 50, true);  // same side and price within 10 ms: 110 >= 100
        trade(T0 + 6 * MS, 4000, 60, false); // other side
        trade(T0 + 7 * MS, 4001, 60, true);  // other price
        trade(T0 + 20 * MS, 4000, 60, true); // the first two are older than the limit
        trade(T0 + S, 4000, 100, true);
        trade(T0 + 2 * S, 4002, 100, true);  // makes the one before final; itself only recent

        List<Integer> handedOver = host.getGeneratedEvents(AbsorptionIndicator.class, ALIAS).stream()
                .map(e -> ((TradeEvent) e).maxChainSize).collect(Collectors.toList());
        assertEquals(List.of(110, 110, 60, 60, 60, 100), handedOver);
        OrderQueues marked = indicator.collectTrades(T0, T0 + 3 * S, ALIAS);
        assertEquals(List.of(T0, T0 + 5 * MS, T0 + S, T0 + 2 * S), times(marked.bids));
        assertTrue(marked.asks.isEmpty());
    }

    /**
     * Shapes are sorted by identity: a bid or ask dot image, a line when x1 is pixel-relative,
     * otherwise a label. The 105 ms trade falls within half a dot of the 100 ms one and gets no
     * dot of its own. The two bid labels merge into one.
     */
    @Test
    void dotsLabelsAndLinesInTheSideColours() throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        trade(T0 + 100 * MS, 4000, 60, true);
        trade(T0 + 105 * MS, 4000, 50, true);  // within half a dot of the first: no dot of its own
        trade(T0 + 130 * MS, 4000, 100, true); // own dot, its label overlaps the first one's
        trade(T0 + 600 * MS, 4010, 100, false);
        host.showView(T0, S, 40);

        GlobalSettings gs = indicator.getGlobalSettings();
        List<CanvasIcon> bidDots = new ArrayList<>(), askDots = new ArrayList<>(), lines = new ArrayList<>(), labels = new ArrayList<>();
        for (CanvasIcon icon : shapes(host)) {
            Object image = icon.getImage().getReadOnlyImage();
            (image == indicator.bidDotImage ? bidDots : image == indicator.askDotImage ? askDots
                    : icon.x1 instanceof RelativePixelHorizontalCoordinate ? lines : labels).add(icon);
        }
        assertEquals(List.of(T0 + 100 * MS, T0 + 130 * MS), bidDots.stream().map(i -> i.x1.dataX()).collect(Collectors.toList()));
        assertEquals(4010.0, askDots.get(0).y1.dataY());
        assertEquals(1, askDots.size());
        assertEquals(2, lines.size());
        assertEquals(2, labels.size()); // the ask one, and one for both bid levels (merged)
        // The centre pixel carries the side colour, and the corner pixel is half-grey at alpha 128
        // for the square shape.
        assertEquals(gs.bidsColor.getRGB(), indicator.bidDotImage.getRGB(7, 7));
        assertEquals(gs.asksColor.getRGB(), indicator.askDotImage.getRGB(7, 7));
        assertEquals(new Color(128, 128, 128, 128).getRGB(), indicator.bidDotImage.getRGB(0, 0)); // square dot
        // The pixel offset plus half the label height places the label's centre iconOffset above
        // the bid levels and iconOffset below the ask at 4010.
        for (CanvasIcon label : labels) {
            int offset = ((CompositeVerticalCoordinate) label.y1).pixelOffset + label.getImage().getReadOnlyImage().getHeight() / 2;
            assertEquals(label.y1.dataY() == 4010 ? -gs.iconOffset : gs.iconOffset, offset);
        }

        // Narrowing the view to 300 ms leaves out the ask at 600 ms.
        host.showView(T0, 300 * MS, 40); // the ask is out of the visible range
        assertTrue(shapes(host).stream().noneMatch(i -> i.y1.dataY() == 4010));
    }

    /**
     * The template example fills in $INSTR, $SIDE and $VOLUME, and RESET restores the default
     * template. The first alert is the test alert.
     */
    @Test
    void oneAlertPerFiveSecondsAndThePanelsAlertControls() throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        StrategyPanel[] panels = panels(indicator);
        click(find(panels, JCheckBox.class, b -> b.getText().equals("Sound alert")));
        assertTrue(indicator.getSettings(ALIAS).alertEnabled);
        JLabel example = find(panels, JLabel.class, l -> l.getText().startsWith("Example: "));
        JTextField template = find(panels, JTextField.class, f -> f.getClass() == JTextField.class);
        onEdt(() -> { template.setText("$INSTR $SIDE $VOLUME"); return null; });
        assertEquals("Example: ESZ6 buyers 100", example.getText());
        click(find(panels, JButton.class, b -> b.getText().equals("RESET")));
        assertEquals(AbsorptionIndicatorBase.DEFAULT_ALERT_TEMPLATE, indicator.getSettings(ALIAS).alertTemplate);
        click(find(panels, JButton.class, b -> b.getText().equals("Test alert")));
        assertEquals("Test alert(Example: Absorption ESZ6 sellers at 50)", host.getSoundAlerts().get(0).message.textInfo);

        // Trades 1 s apart form no chain. Each later pair is 1 ms apart and forms one. The pair at
        // 2 s falls within 5 s of the one at T0, so it is suppressed, giving 3 alerts in total.
        // Seller-aggressor trades at 4001 ticks produce "buyers at 1000.25" (4001 × 0.25).
        trade(T0 - 10 * S, 4002, 60, false);
        trade(T0 - 9 * S, 4002, 60, false); // 1 s apart: no chain
        for (long t : new long[] { T0, T0 + 2 * S, T0 + 10 * S }) { // the second is within 5 s of the first
            trade(t, 4001, 60, false);
            trade(t + MS, 4001, 60, false);
        }
        await(() -> host.getSoundAlerts().size() == 3);
        for (int i = 1; i < 3; i++) {
            assertEquals("Absorption ESZ6 buyers at 1000.25", host.getSoundAlerts().get(i).message.textInfo);
        }
        assertTrue(host.awaitSoundAlerts(5000));

        // At 60 s per character, the fourth alert is still playing when the untick happens, so the
        // untick marks it cancelled. The finally block restores 0 for the tests that follow.
        Host.soundMillisPerChar = 60_000;
        try {
            trade(T0 + 20 * S, 4000, 60, true);
            trade(T0 + 20 * S + MS, 4000, 60, true);
            await(() -> host.getSoundAlerts().size() == 4);
            host.untick(AbsorptionIndicator.class, ALIAS);
            assertTrue(host.getSoundAlerts().get(3).cancelled);
        } finally {
            Host.soundMillisPerChar = 0;
        }
    }

    @Test
    void automaticModeSetsTheSizeLimitFromTheClusters() throws Exception {
        // A size multiplier of 10 makes the automatic limit come out divided by 10, and rounded to
        // one decimal.
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 10);
        int[] sizes = { 10, 20, 30, 40 }; // one cluster each: mean 25, population SD sqrt(125)
        for (int i = 0; i < sizes.length; i++) {
            trade(T0 + i * S, 4000, sizes[i], true);
        }
        trade(T0 + 5 * S, 4001, 1, true); // makes them final
        StrategyPanel[] panels = panels(indicator);
        // Clicking the checkbox both sets sizeLimit and updates the Minimum value spinner.
        click(find(panels, JCheckBox.class, b -> b.getText().equals("Automatic mode")));
        Host.flushEdt();
        // (25 + 10 x 11.18) / 10 = 13.68, rounded to the one decimal of the multiplier 10
        assertEquals(13.7, indicator.getSettings(ALIAS).sizeLimit);
        assertEquals(13.7, spinner(panels, "Minimum value").getValue());
    }

    /**
     * Control changes are saved at once, before Apply. A slider value of 5 gives an SD multiplier
     * of 2.5. Nine up-steps take the time limit from 0.01 to 0.1, read back later as 100 ms. Apply
     * installs a new generator, after which two 30-lot trades 50 ms apart form a chain of 60,
     * above the limit of 50.
     */
    @Test
    void everyPanelControlSavesThroughTheHostAndSurvivesARestart(@TempDir Path dir) throws Exception {
        AbsorptionIndicator indicator = start(host, AbsorptionIndicator.class, 1);
        StrategyPanel[] panels = panels(indicator);
        assertEquals(4, panels.length);
        assertNotNull(find(new Component[] { panels[3] }, JLabel.class, l -> l.getText().equals("Absorption indicator v.2.49")));
        JButton apply = find(panels, JButton.class, b -> b.getText().equals("Apply"));
        onEdt(() -> {
            spinner(panels, "Minimum value").setValue(50.0);
            spinner(panels, "Values range: 1..1440").setValue(60);
            find(panels, JSlider.class, s -> s.getMaximum() == 100).setValue(5);
            JSpinner timeLimit = spinner(panels, "Values range: 0.01");
            for (int i = 0; i < 9; i++) { // the arrow up from 0.01 to 0.1
                timeLimit.setValue(timeLimit.getNextValue());
            }
            return null;
        });
        Settings saved = host.getSettings(AbsorptionIndicator.class, ALIAS, Settings.class);
        assertEquals(50.0, saved.sizeLimit);
        assertEquals(60, saved.getSdIntervalMinutes());
        assertEquals(2.5, saved.sdMultiplier);
        assertTrue(apply.isEnabled());
        StrategyUpdateGenerator before = host.getGenerators(ALIAS).get(0);
        click(apply);
        assertNotSame(before, host.getGenerators(ALIAS).get(0));
        trade(T0, 4000, 30, true);
        trade(T0 + 50 * MS, 4000, 30, true); // a chain of 60 within the new 100 ms
        assertEquals(2, indicator.collectTrades(T0, T0 + S, ALIAS).bids.size());

        host.showWholeFeed();
        Predicate<CanvasIcon> dot = i -> i.getImage().getReadOnlyImage() == indicator.bidDotImage;
        assertEquals(2, shapes(host).stream().filter(dot).count());
        // Unchecking "Show trade dots" redraws the canvas with no bid dots.
        click(find(panels, JCheckBox.class, b -> b.getText().equals("Show trade dots")));
        assertTrue(shapes(host).stream().noneMatch(dot)); // redrawn without the dots
        onEdt(() -> {
            find(panels, JComboBox.class, c -> true).setSelectedItem(MarkerShape.ROUND);
            find(panels, JSlider.class, s -> String.valueOf(s.getName()).endsWith(";dotsSize")).setValue(9);
            find(panels, ColorsConfigItem.class, c -> true).setColor(Color.BLUE, true);
            return null;
        });
        click(find(panels, JCheckBox.class, b -> b.getText().equals("Show volume")));
        // Global settings are stored under a null alias, apart from the per-instrument settings.
        GlobalSettings gs = host.getSettings(AbsorptionIndicator.class, null, GlobalSettings.class);
        assertEquals(MarkerShape.ROUND, gs.dotsShape);
        assertEquals(9, gs.dotsSize);
        assertEquals(Color.BLUE, gs.bidsColor);
        assertFalse(gs.showDots || gs.showVolume);

        // The settings are written to a file and loaded into a fresh Host, so the second start()
        // must restore the limit, time limit, colour, spinner value, painter and generator from
        // disk alone.
        Path file = dir.resolve("settings.json");
        host.saveSettings(file);
        Host restarted = new Host();
        restarted.loadSettings(file);
        AbsorptionIndicator again = start(restarted, AbsorptionIndicator.class, 1);
        assertEquals(50.0, again.getSettings(ALIAS).sizeLimit);
        assertEquals(100, again.getSettings(ALIAS).getTimeLimitMillis());
        assertEquals(Color.BLUE, again.getGlobalSettings().bidsColor);
        assertEquals(50.0, spinner(panels(again), "Minimum value").getValue());
        assertInstanceOf(AbsorptionHeatmapPainter.class, restarted.getPainters(ALIAS).get(0).painter);
        assertEquals(1, restarted.getGenerators(ALIAS).size());
    }
}
