/*
 * Works the indicator's settings panels through Swing as a user would, with the panels shown
 * together in one frame. It checks that every component field of the panel builders is placed, and
 * that each control changes both the settings and the heatmap canvas. It then covers the reset and
 * test-alert buttons, Restore defaults, the colour Default buttons, the aggregation line colour,
 * the disabled preview panels, and the Telegram panel against a local TelegramStandIn server. The
 * helpers run work on the EDT and wait for it, search component trees, close dialogs, and turn the
 * settings into a comparable string.
 */
package velox.indicators.sionchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.TelegramStandIn;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory.ScreenSpaceCanvasType;
import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;

/** The settings panels as a user works them (run under Xvfb). */
class SitIndicatorPanelsTest {
    static final String ES = SitIndicatorTest.ES;
    final Host host = new Host();
    SitIndicator indicator;
    SitIndicatorSettings settings;

    @BeforeEach
    void attach() throws Exception {
        // Sound alerts take no playing time here, so tests that trigger them do not wait on
        // playback.
        Host.soundMillisPerChar = 0;
        host.addInstrument(ES, new InstrumentInfo("ESH5", "CME", "FUTURES", 0.25, 1), true);
        // The stored settings object is fetched before attaching; the later comparisons read this
        // same object.
        settings = host.getSettings(SitIndicator.class, ES, SitIndicatorSettings.class);
        indicator = (SitIndicator) host.attach(SitIndicator.class);
        SitIndicatorTest.play(host);
        host.showWholeFeed();
    }

    @AfterEach
    void detach() throws Exception {
        host.detach(SitIndicator.class);
        // Every window a test opened, frames and dialogs alike, is disposed on the EDT so none is
        // left for the next test.
        edt(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /**
     * Depth-first search that checks the root before its children, taken in container order, so
     * get(0) on the result is the first match in that walk.
     */
    static <C> List<C> find(Component root, Class<C> type) {
        List<C> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof Container c) {
            for (Component child : c.getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Stacks all panels vertically in one visible frame and returns the same array, so a test can
     * show the panels and index them in one step.
     */
    StrategyPanel[] show(StrategyPanel[] panels) throws Exception {
        edt(() -> {
            JFrame frame = new JFrame("settings");
            Arrays.stream(panels).forEach(frame.getContentPane()::add);
            frame.getContentPane().setLayout(new javax.swing.BoxLayout(frame.getContentPane(), javax.swing.BoxLayout.Y_AXIS));
            frame.pack();
            frame.setVisible(true);
        });
        return panels;
    }

    /** Text of the message dialog that shows up next, which is then closed. */
    static String dialogText() throws Exception {
        // Polls with await; each poll runs on the EDT, takes the first visible dialog that holds a
        // JOptionPane, records its message and disposes the dialog. The one-element array carries
        // the text out of the lambda.
        String[] text = new String[1];
        SitIndicatorTest.await(() -> {
            try {
                edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isVisible())
                        .flatMap(w -> find(w, JOptionPane.class).stream()).findFirst().ifPresent(pane -> {
                            text[0] = String.valueOf(pane.getMessage());
                            SwingUtilities.getWindowAncestor(pane).dispose();
                        }));
            } catch (Exception e) {
                // The checked exceptions of invokeAndWait cannot leave the lambda, so they are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            return text[0] != null;
        });
        return text[0];
    }

    /**
     * Fingerprint of the settings as name=value pairs of every public field. telegramSettings is
     * replaced by its token, chat id and two enabled flags, so a change inside it also changes the
     * string.
     */
    static String snapshot(SitIndicatorSettings s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Field f : SitIndicatorSettings.class.getFields()) {
            b.append(f.getName().equals("telegramSettings") ? "" : f.getName() + '=' + f.get(s) + ' ');
        }
        TelegramSettingsExtended t = s.telegramSettings;
        return b + t.getToken() + ' ' + t.getChatId() + ' ' + t.getPrimaryEnabled() + ' ' + t.getSecondaryEnabled();
    }

    /**
     * Nudges one control: a check box toggles and a slider moves one step up, or down at its
     * maximum. A spinner gets +1, which assumes an Integer value, and a text field, password
     * fields included, gets "1" appended. Anything else is taken to be a ColorsConfigItem and set
     * to orange.
     */
    static void change(Component c) {
        if (c instanceof JCheckBox box) {
            box.doClick();
        } else if (c instanceof JSlider slider) {
            slider.setValue(slider.getValue() + (slider.getValue() < slider.getMaximum() ? 1 : -1));
        } else if (c instanceof JSpinner spinner) {
            spinner.setValue((Integer) spinner.getValue() + 1);
        } else if (c instanceof JTextField field) {
            field.setText(field.getText() + "1");
        } else {
            ((ColorsConfigItem) c).setColor(Color.ORANGE, true);
        }
    }

    /** Runs the action as a user event; the modal notice "Enable alert" opens is closed. */
    static void act(Runnable action) throws Exception {
        // invokeLater keeps the test thread free if the action opens a modal dialog; after the EDT
        // is flushed, every JDialog is disposed, which also ends such a modal wait.
        SwingUtilities.invokeLater(action);
        Host.flushEdt();
        edt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
    }

    @Test
    void everyControlIsOnThePanelsAndChangesItsSettingAndTheChart() throws Exception {
        settings.telegramSettings.setToken("1:T");
        settings.telegramSettings.setChatId("42");
        StrategyPanel[] panels = show(indicator.getCustomSettingsPanels());
        // Nine panels, the last without a title; index 3 is the stops alerts panel, 4 the Telegram
        // panel and 7 Reset settings, which the later steps rely on.
        assertEquals(Arrays.asList("Icebergs visual settings", "Icebergs alerts settings", "Stops visual settings",
                "Stops alerts settings", "Telegram configuration", "Aggregation lines settings", "Events broadcasting",
                "Reset settings", null), Arrays.stream(panels).map(p -> p.getBorder() instanceof TitledBorder t ? t.getTitle() : null).toList());
        List<Component> placed = Arrays.stream(panels).flatMap(p -> find(p, Component.class).stream()).toList();
        // Every Component-typed field declared by these builders must be among the placed
        // components; a failure names the class and the field.
        for (Object builder : List.of(indicator.icebergsSettings, indicator.stopsSettingsPanel, indicator.alertManager.stopAlerts,
                indicator.aggregationLinesSettings, indicator.broadcastingPanel)) {
            for (Field f : builder.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                if (Component.class.isAssignableFrom(f.getType())) {
                    assertTrue(placed.contains(f.get(builder)), builder.getClass().getSimpleName() + "." + f.getName());
                }
            }
        }

        Host.Canvas heatmap = host.getPainters(ES).get(0).canvases.stream()
                .filter(c -> c.type == ScreenSpaceCanvasType.HEATMAP).findFirst().get();
        // Check boxes labelled "Show" are left out, and so are text fields inside a spinner, whose
        // spinner is changed instead.
        List<Component> controls = placed.stream().filter(c -> c instanceof JCheckBox box && !box.getText().equals("Show")
                || c instanceof JSlider || c instanceof JSpinner || c instanceof ColorsConfigItem
                || c instanceof JTextField && SwingUtilities.getAncestorOfClass(JSpinner.class, c) == null).toList();
        // Each change must alter the settings fingerprint and add or remove at least one heatmap
        // shape.
        for (Component c : controls) {
            String before = snapshot(settings);
            int drawn = heatmap.addedCount + heatmap.removedCount;
            act(() -> change(c));
            assertNotEquals(before, snapshot(settings), c.getName() + " " + c);
            assertTrue(heatmap.addedCount + heatmap.removedCount > drawn, c.getName() + " " + c);
            if (c instanceof JCheckBox) {
                act(() -> change(c));                // back, so the chart keeps its shapes
            }
        }

        // Both buttons are on the stops alerts panel; Test alert must produce exactly one sound
        // alert with the example text.
        JButton reset = find(panels[3], JButton.class).stream().filter(b -> "RESET".equals(b.getText())).findFirst().get();
        JButton testAlert = find(panels[3], JButton.class).stream().filter(b -> "Test alert".equals(b.getText())).findFirst().get();
        edt(reset::doClick);
        edt(testAlert::doClick);
        SitIndicatorTest.await(() -> host.getSoundAlerts().size() == 1);
        assertEquals("Test alert(Example: Stop ESH5 buy at 50 volume 100)", host.getSoundAlerts().get(0).message.textInfo);

        // Restore defaults is expected to keep the Telegram token and chat id and otherwise match
        // fresh settings after setHiddenColors.
        SitIndicatorSettings defaults = new SitIndicatorSettings();
        defaults.telegramSettings.setToken(settings.telegramSettings.getToken());
        defaults.telegramSettings.setChatId(settings.telegramSettings.getChatId());
        defaults.setHiddenColors();
        edt(find(panels[7], JButton.class).get(0)::doClick);     // Restore defaults
        Host.flushEdt();
        assertEquals(snapshot(defaults), snapshot(settings));
        // The stops check box must show the restored value, not only the settings field.
        assertTrue(indicator.stopsSettingsPanel.showStops.isSelected());
        edt(() -> placed.stream().filter(c -> c instanceof JButton b && b.getText().equals("Default")).forEach(b -> ((JButton) b).doClick()));
        assertEquals(snapshot(defaults), snapshot(settings));       // each colour's Default is the default

        edt(() -> indicator.aggregationLinesSettings.lineColorConfig.setColor(Color.ORANGE, true));
        // Each aggregation line image is read at its top-left pixel, which must be the new orange.
        assertEquals(List.of(Color.ORANGE.getRGB()), heatmap.getShapes().stream().filter(SitIndicatorTest::isNoticeLine)
                .map(i -> i.getImage().getReadOnlyImage().getRGB(0, 0)).toList());
        edt(indicator.aggregationLinesSettings.showAggregationLinesCheck::doClick);
        // Unchecking the show box removes every aggregation line from the heatmap.
        assertFalse(heatmap.getShapes().stream().anyMatch(SitIndicatorTest::isNoticeLine));

        StrategyPanel[] preview = SitIndicator.getCustomDisabledSettingsPanels();
        assertEquals(panels.length, preview.length);
        // The static preview panels match the live ones in count, and none of their components is
        // enabled.
        assertTrue(Arrays.stream(preview).flatMap(p -> find(p, Component.class).stream()).noneMatch(Component::isEnabled));
    }

    @Test
    void telegramPanelSavesCredentialsSendsATestMessageAndFetchesTheBotName() throws Exception {
        // The local server knows one token, mapped to a bot name, and one chat id, and is stopped
        // in finally.
        TelegramStandIn telegram = new TelegramStandIn(Map.of("1:T", "standin_bot"), List.of("42"));
        telegram.start();
        try {
            StrategyPanel panel = show(indicator.getCustomSettingsPanels())[4];
            List<JPasswordField> fields = find(panel, JPasswordField.class);
            JButton test = find(panel, JButton.class).stream().filter(b -> "Test".equals(b.getText())).findFirst().get();
            edt(test::doClick);
            // With empty credentials, Test answers with the configuration hint.
            assertEquals("Please ensure module is properly configured", dialogText());

            edt(() -> {
                fields.get(0).setText("1:T");
                fields.get(1).setText("42");
            });
            SitIndicatorSettings saved = host.getSettings(SitIndicator.class, ES, SitIndicatorSettings.class);
            // Typing into the password fields writes straight into the stored settings; no save
            // step is involved.
            assertEquals(List.of("1:T", "42"), List.of(saved.telegramSettings.getToken(), saved.telegramSettings.getChatId()));
            edt(test::doClick);
            assertEquals("Success! Please check your Telegram account for new notifications.", dialogText());
            assertTrue(telegram.messages().get("42").get(0).startsWith("Test message: "));

            edt(() -> fields.get(0).setText("9:X"));
            edt(test::doClick);
            // An unknown token makes the server answer with error code 401, which the dialog shows
            // after the API error prefix.
            assertTrue(dialogText().matches("Telegram API error: .*\"error_code\":401.*"));

            edt(() -> fields.get(0).setText("1:T"));
            // Every button without text on the panel is clicked before the link label is clicked.
            edt(() -> find(panel, JButton.class).stream().filter(b -> b.getText().isEmpty()).forEach(JButton::doClick));
            JLabel link = find(panel, JLabel.class).stream().filter(l -> "https://t.me/<bot-username>".equals(l.getText())).findFirst().get();
            edt(() -> link.dispatchEvent(new MouseEvent(link, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
            String copied = "Copied: https://t.me/standin_bot?start=subscribe";     // the toast after copying the link
            SitIndicatorTest.await(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JWindow)
                    .flatMap(w -> find(w, JLabel.class).stream()).anyMatch(l -> copied.equals(l.getText())));
            // The toast window then closes on its own, and the test waits until no JWindow is
            // visible.
            SitIndicatorTest.await(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JWindow && w.isVisible()));
        } finally {
            telegram.stop();
        }
    }
}
