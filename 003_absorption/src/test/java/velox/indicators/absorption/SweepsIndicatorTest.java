/*
 * Starts the sweep variant of the absorption indicator on a fresh Host. It checks that the
 * indicator comes up with its sweep defaults, marks only chains that span at least two price
 * levels, and shows its own settings labels. It also checks that values changed in its panel
 * survive a save and reload, with no defaults applied over them. The round trip goes through
 * Host.saveSettings and a second Host that loads the file before the indicator starts.
 */
package velox.indicators.absorption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static velox.indicators.absorption.AbsorptionIndicatorTest.ALIAS;
import static velox.indicators.absorption.AbsorptionIndicatorTest.MS;
import static velox.indicators.absorption.AbsorptionIndicatorTest.S;
import static velox.indicators.absorption.AbsorptionIndicatorTest.T0;
import static velox.indicators.absorption.AbsorptionIndicatorTest.click;
import static velox.indicators.absorption.AbsorptionIndicatorTest.find;
import static velox.indicators.absorption.AbsorptionIndicatorTest.onEdt;
import static velox.indicators.absorption.AbsorptionIndicatorTest.panels;
import static velox.indicators.absorption.AbsorptionIndicatorTest.spinner;
import static velox.indicators.absorption.AbsorptionIndicatorTest.start;
import static velox.indicators.absorption.AbsorptionIndicatorTest.times;
import static velox.indicators.absorption.AbsorptionIndicatorTest.trade;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import velox.gui.StrategyPanel;

/** The absorption indicator with the sweep defaults, applied once. */
class SweepsIndicatorTest {
    final Host host = new Host();

    @BeforeAll
    static void silentAlerts() {
        Host.soundMillisPerChar = 0;
    }

    @Test
    void sweepDefaultsAreAppliedOnceAndOnlyMultiLevelChainsAreMarked(@TempDir Path dir) throws Exception {
        SweepsIndicator indicator = start(host, SweepsIndicator.class, 1);
        Settings settings = indicator.getSettings(ALIAS);
        assertFalse(settings.priceMatters);
        assertEquals(2, settings.minLevels);
        assertEquals("Sweep $INSTR $SIDE at $PRICE", settings.alertTemplate);
        // The dot image is round: its centre pixel has the bid colour, and its corner pixel is
        // fully transparent.
        assertEquals(new Color(0x339900).getRGB(), indicator.bidDotImage.getRGB(8, 8)); // round 16 px dot
        assertEquals(0, indicator.bidDotImage.getRGB(0, 0));

        trade(host, T0, 4000, 60, true);
        trade(host, T0 + MS, 4000, 60, true);     // one price level: not a sweep
        trade(host, T0 + S, 4000, 60, true);
        trade(host, T0 + S + MS, 4001, 60, true); // two levels: a sweep of 120
        // The first pair at one price is expected unmarked, and the two trades of the 4000 to 4001
        // chain are expected marked at their own times.
        assertEquals(List.of(T0 + S, T0 + S + MS), times(indicator.collectTrades(T0, T0 + 2 * S, ALIAS).bids));

        StrategyPanel[] panels = panels(indicator);
        assertNotNull(find(panels, JLabel.class, l -> l.getText().equals("Aggressive Buyers color")));
        assertNotNull(find(panels, JLabel.class, l -> l.getText().equals("Min price levels")));
        // The panel components are changed on the Swing thread; the spinner is found by its range
        // text and the first combo box is set to RECTANGLE, then Apply is clicked.
        onEdt(() -> {
            spinner(panels, "Values range: 1..100").setValue(3);
            find(panels, JComboBox.class, c -> true).setSelectedItem(MarkerShape.RECTANGLE);
            return null;
        });
        click(find(panels, JButton.class, b -> b.getText().equals("Apply")));

        // The new Host turns a saved entry back into its class only when the indicator asks for
        // it, so 3 and RECTANGLE must survive the start without the sweep defaults overwriting
        // them.
        Path file = dir.resolve("settings.json");
        host.saveSettings(file);
        Host restarted = new Host();
        restarted.loadSettings(file);
        SweepsIndicator again = start(restarted, SweepsIndicator.class, 1);
        assertEquals(3, again.getSettings(ALIAS).minLevels);
        // The marker shape is read from the global settings, not from the settings of ALIAS.
        assertEquals(MarkerShape.RECTANGLE, again.getGlobalSettings().dotsShape);
    }
}
