/*
 * Builds a Swing settings panel for the voice, Telegram and threshold alerts of either stops or
 * icebergs, chosen by the constructor flag. Each accepted control change is written straight into
 * the shared SitIndicatorSettings and followed by indicator.applySettings(). The constructor must
 * run initControls, then buildLayout, then updateControls, because the layout places the
 * components created by initControls and updateControls reloads them from settings. The top row
 * (expand toggle, enable checkbox, threshold spinner) is never hidden. The SD, template and
 * Telegram sections start hidden and are shown or hidden together by the toggle button.
 */
package velox.indicators.sionchart;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import velox.api.layer1.layers.utils.SoundSynthHelper;
import velox.api.layer1.messages.Layer1ApiSoundAlertMessage;
import velox.gui.StrategyPanel;
import velox.indicators.sionchart.support.PopupButton;
import velox.indicators.sionchart.support.SoundAlertStatusHolder;
import velox.indicators.sionchart.support.TooltipPanel;
import velox.indicators.sionchart.support.Utils;

@SuppressWarnings("serial")
public class AlertSettingsPanel extends StrategyPanel {

    /**
     * Source of the settings, alias, API and checkStops/checkIcebergs calls that the listeners
     * below read and write through.
     */
    final SitIndicator indicator;

    /**
     * Shows the template rendered with sample values; the test button speaks this label's text,
     * including its "Example: " prefix.
     */
    JLabel exampleLabel;
    JTextField templateField;
    JButton resetButton;
    JButton infoButton;
    JButton testAlertButton;
    JCheckBox enableAlertCheckBox;
    JCheckBox telegramCheckBox;
    JSpinner thresholdSpinner;
    JCheckBox showOnlyStopsCheckBox;
    JSpinner sdIntervalSpinner;
    JLabel sdMultiplierLabel;
    JPanel sdMultiplierPanel;
    JSlider sdMultiplierSlider;
    JCheckBox autoThresholdCheckBox;

    /**
     * Copies the template text into settings, applies them and re-renders exampleLabel; shared by
     * the document listener, the reset button, initControls and updateControls.
     */
    Runnable updateExample;
    DocumentListener templateDocumentListener;

    /**
     * The stops flag picks which settings group (stops or icebergs) every control binds to, and it
     * also sets the panel title.
     */
    public AlertSettingsPanel(final SitIndicator indicator, final boolean stops) {
        super((stops ? "Stops" : "Icebergs") + " alerts settings");

        this.indicator = indicator;

        initControls(stops);
        buildLayout(stops);

        updateControls(stops);
    }

    /**
     * Creates each control from the current settings and attaches listeners that write back to the
     * same settings object; every lambda captures the stops flag, so a panel only edits its own
     * group.
     */
    public void initControls(final boolean stops) {
        SitIndicatorSettings settings = indicator.getSettings();

        exampleLabel = new JLabel("");

        templateField = new JTextField(stops ?
                settings.stopsAlertTemplate :
                settings.icebergsAlertTemplate);

        // Saves the template before rendering so buildAlertText sees the text just typed; the
        // remaining arguments are fixed sample values, not live market data.
        updateExample = () -> {
            if (stops) {
                settings.stopsAlertTemplate = templateField.getText();
            } else {
                settings.icebergsAlertTemplate = templateField.getText();
            }
            indicator.applySettings();
            String exampleText = SitAlertManager.buildAlertText(
                    settings,
                    indicator.alias,
                    50.0,
                    100,
                    0,
                    1.0,
                    true,
                    stops);
            exampleLabel.setText("Example: " + exampleText);
            exampleLabel.setToolTipText("Example: " + exampleText);
        };

        templateField.getDocument().removeDocumentListener(templateDocumentListener);
        // Any insert, removal or attribute change re-runs updateExample, so settings follow the
        // field on every edit, including programmatic setText calls from reset and updateControls.
        templateDocumentListener = new DocumentListener() {
            public void removeUpdate(DocumentEvent e) {
                refreshExample();
            }

            public void insertUpdate(DocumentEvent e) {
                refreshExample();
            }

            public void changedUpdate(DocumentEvent e) {
                refreshExample();
            }

            public void refreshExample() {
                updateExample.run();
            }
        };

        templateField.getDocument().addDocumentListener(templateDocumentListener);

        templateField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                // Characters with a code above 127 are dropped as they are typed, keeping typed
                // template text in the ASCII range; pasted text does not pass through keyTyped.
                if (e.getKeyChar() > 127) {
                    e.consume();
                }
            }
        });

        // Renders the example once for the initial template, since the listener only fires on
        // later edits.
        updateExample.run();

        templateField.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "VoiceMessageTemplateField");

        resetButton = new JButton("RESET");
        // Writes the default template into settings and the field; the document listener and the
        // following run() both re-render the example.
        resetButton.addActionListener(e -> {
            if (stops) {
                settings.stopsAlertTemplate = "Stop $INSTR $SIDE at $PRICE volume $VOLUME";
                templateField.setText(settings.stopsAlertTemplate);
            } else {
                settings.icebergsAlertTemplate = "Iceberg $INSTR $SIDE at $PRICE crossed $THRESHOLD";
                templateField.setText(settings.icebergsAlertTemplate);
            }
            updateExample.run();
        });

        resetButton.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertTemplateResetButton");

        String infoMessage = "<html>Voice message templates:<br>" +
                "$INSTRUMENT - full instrument name<br>" +
                "$INSTR - instrument name without @exchange part<br>" +
                "$SIDE - buy or sell<br>" +
                "$PRICE - price<br>" +
                "$VOLUME - current traded volume<br>" +
                "$THRESHOLD - volume threshold<br>" +
                "</html>";
        infoButton = new PopupButton("?", infoMessage);

        infoButton.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertTemplateInfoButton");

        testAlertButton = new JButton("Test alert");
        // Synthesizes and sends the spoken alert on SitAlertManager.executor rather than on the
        // Swing event thread; the label text is read at click time, and indicator.enabled is
        // checked when the task runs, so nothing is sent if the indicator is off by then.
        testAlertButton.addActionListener(e -> {
            String textToSpeak = exampleLabel.getText();
            Thread testAlertThread = new Thread("Send sound alert") {
                @Override
                public void run() {
                    if (indicator.enabled) {
                        byte[] soundData = SoundSynthHelper.synthesize(textToSpeak);
                        Layer1ApiSoundAlertMessage message = new Layer1ApiSoundAlertMessage(
                                soundData,
                                "Test alert(" + textToSpeak + ")",
                                1L,
                                null,
                                new SoundAlertStatusHolder(),
                                indicator.getClass(),
                                indicator.alias);
                        indicator.api.sendUserMessage(message);
                    }
                }
            };

            SitAlertManager.executor.submit(testAlertThread);
        });

        testAlertButton.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "TestVoiceAlertButton");

        enableAlertCheckBox = new JCheckBox("Enable alert   ");
        if (stops) {
            enableAlertCheckBox.setSelected(settings.stopsAlertEnabled);
            // Saves the flag, applies settings and runs checkStops(true) when automatic threshold
            // is on; the note about per-chain thresholds appears only when the box becomes ticked.
            enableAlertCheckBox.addActionListener(e -> {
                settings.stopsAlertEnabled = enableAlertCheckBox.isSelected();
                indicator.applySettings();

                if (settings.stopsAlertAutoThreshold) {
                    indicator.checkStops(true);
                }

                if (enableAlertCheckBox.isSelected()) {
                    javax.swing.JOptionPane.showMessageDialog(null,
                            "Please, note, that alert threshold is applied to individual stops chains, "
                                    + "while on the chart the values could be aggregated.",
                            "Information", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                }
            });
        } else {
            enableAlertCheckBox.setSelected(settings.icebergsAlertEnabled);
            // Same sequence for icebergs, using checkIcebergs(true) and a note about individual
            // iceberg orders.
            enableAlertCheckBox.addActionListener(e -> {
                settings.icebergsAlertEnabled = enableAlertCheckBox.isSelected();
                indicator.applySettings();

                if (settings.icebergsAlertAutoThreshold) {
                    indicator.checkIcebergs(true);
                }

                if (enableAlertCheckBox.isSelected()) {
                    javax.swing.JOptionPane.showMessageDialog(null,
                            "Please, note, that alert threshold is applied to individual iceberg orders, "
                                    + "while on the chart the values could be aggregated.",
                            "Information", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }

        enableAlertCheckBox.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertEnabled");

        TelegramSettingsExtended telegramSettings = settings.telegramSettings;
        telegramCheckBox = new JCheckBox("Enable Telegram alert");
        // Stops use the secondary Telegram flag and icebergs the primary one; updateControls reads
        // the same mapping.
        telegramCheckBox.setSelected(stops ? telegramSettings.getSecondaryEnabled() : telegramSettings.getPrimaryEnabled());
        telegramCheckBox.addActionListener(e -> {
            // Ticking is refused while the token or chat id is null or empty: the box is unticked
            // and nothing is saved. Unticking is always accepted.
            if (telegramCheckBox.isSelected() && (telegramSettings.getToken() == null
                    || telegramSettings.getChatId() == null
                    || telegramSettings.getToken().equals("")
                    || telegramSettings.getChatId().equals(""))) {
                javax.swing.JOptionPane.showMessageDialog(null,
                        "Please, fill Telegram credentials first.",
                        "Information", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                telegramCheckBox.setSelected(false);
                return;
            }
            if (stops) {
                telegramSettings.setSecondaryEnabled(telegramCheckBox.isSelected());
            } else {
                telegramSettings.setPrimaryEnabled(telegramCheckBox.isSelected());
            }
            indicator.applySettings();
        });

        telegramCheckBox.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "telegramAlertEnabled");

        thresholdSpinner = new JSpinner();
        // Range 0..Integer.MAX_VALUE with step 1; the stored threshold replaces the initial 0 on
        // the next line.
        thresholdSpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        thresholdSpinner.setValue(stops ? settings.stopsAlertThreshold : settings.icebergsAlertThreshold);
        Utils.enableCommitOnValidEdit(thresholdSpinner);
        // The int cast relies on the model holding Integer values, which setValue above and the
        // number model provide.
        thresholdSpinner.addChangeListener(e -> {
            if (stops) {
                settings.stopsAlertThreshold = (int) thresholdSpinner.getValue();
            } else {
                settings.icebergsAlertThreshold = (int) thresholdSpinner.getValue();
            }
            indicator.applySettings();
        });
        thresholdSpinner.setPreferredSize(new Dimension(140, 28));

        thresholdSpinner.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertThresholdSize");

        showOnlyStopsCheckBox = new JCheckBox("Show only stop runs");
        // Reads and writes the single showOnlyStopsTBPLAlerts flag whichever group this panel
        // edits, though buildLayout adds this box only on the stops panel.
        showOnlyStopsCheckBox.setSelected(settings.showOnlyStopsTBPLAlerts);
        showOnlyStopsCheckBox.addActionListener(e -> {
            settings.showOnlyStopsTBPLAlerts = showOnlyStopsCheckBox.isSelected();
            indicator.applySettings();
        });

        showOnlyStopsCheckBox.setName("Stops&Icebergs On-Chart;" + "showOnlyStopsThatBrakePriceLevelAlerts");

        // Range 1..1440 minutes with step 1; the stored interval must already lie in that range,
        // since the SpinnerNumberModel constructor throws IllegalArgumentException otherwise.
        SpinnerNumberModel sdIntervalSpinnerModel = new SpinnerNumberModel(
                stops ?
                        settings.stopsAlertSdInterval :
                        settings.icebergsAlertSdInterval,
                1, 1440, 1);
        sdIntervalSpinner = new JSpinner(sdIntervalSpinnerModel);
        sdIntervalSpinner.setToolTipText("Values range: "
                + sdIntervalSpinnerModel.getMinimum()
                + ".."
                + sdIntervalSpinnerModel.getMaximum());
        Utils.enableCommitOnValidEdit(sdIntervalSpinner);
        // Interval changes re-run the matching auto-threshold check only when that mode is on,
        // then apply settings.
        sdIntervalSpinner.addChangeListener(e -> {
            if (stops) {
                settings.stopsAlertSdInterval = (int) sdIntervalSpinner.getValue();
                if (settings.stopsAlertAutoThreshold) {
                    indicator.checkStops(true);
                }
            } else {
                settings.icebergsAlertSdInterval = (int) sdIntervalSpinner.getValue();
                if (settings.icebergsAlertAutoThreshold) {
                    indicator.checkIcebergs(true);
                }
            }
            indicator.applySettings();
        });
        // Initial enabled state; it is set again below from the auto-threshold checkbox.
        sdIntervalSpinner.setEnabled(stops ? settings.stopsAlertAutoThreshold : settings.icebergsAlertAutoThreshold);

        sdIntervalSpinner.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertSdInterval");

        sdMultiplierPanel = new JPanel();
        // The slider holds the multiplier times ten as an int in 0..100, so multipliers run from
        // 0.0 to 10.0 in steps of 0.1; setSliderMultiplier and getSliderMultiplier convert between
        // the two.
        sdMultiplierSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
        sdMultiplierPanel.setLayout(new BoxLayout(sdMultiplierPanel, BoxLayout.Y_AXIS));
        sdMultiplierLabel = new JLabel();
        sdMultiplierPanel.add(sdMultiplierLabel);
        sdMultiplierPanel.add(sdMultiplierSlider);
        setSliderMultiplier(stops ? settings.stopsAlertSdMultiplier
                : settings.icebergsAlertSdMultiplier,
                sdMultiplierSlider);
        sdMultiplierLabel.setText(Double.toString(getSliderMultiplier(sdMultiplierSlider)));
        sdMultiplierLabel.setAlignmentX(JSlider.CENTER_ALIGNMENT);
        // Updates the label and the stored multiplier from the slider, e.g. slider value 25 gives
        // 2.5, then runs the matching auto-threshold check when that mode is on.
        sdMultiplierSlider.addChangeListener(e -> {
            sdMultiplierLabel.setText(Double.toString(getSliderMultiplier(sdMultiplierSlider)));
            if (stops) {
                settings.stopsAlertSdMultiplier = getSliderMultiplier(sdMultiplierSlider);
                if (settings.stopsAlertAutoThreshold) {
                    indicator.checkStops(true);
                }
            } else {
                settings.icebergsAlertSdMultiplier = getSliderMultiplier(sdMultiplierSlider);
                if (settings.icebergsAlertAutoThreshold) {
                    indicator.checkIcebergs(true);
                }
            }
            indicator.applySettings();
        });

        sdMultiplierSlider.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "SdMultiplier");

        autoThresholdCheckBox = new JCheckBox("Automatic size threshold");
        autoThresholdCheckBox.setSelected(stops ?
                settings.stopsAlertAutoThreshold :
                settings.icebergsAlertAutoThreshold);
        // The manual threshold spinner and the SD controls are mutually exclusive: ticking enables
        // the interval spinner, slider and label and disables the threshold spinner, and the check
        // runs only when the box becomes ticked.
        autoThresholdCheckBox.addActionListener(e -> {
            thresholdSpinner.setEnabled(!autoThresholdCheckBox.isSelected());
            sdIntervalSpinner.setEnabled(autoThresholdCheckBox.isSelected());
            sdMultiplierSlider.setEnabled(autoThresholdCheckBox.isSelected());
            sdMultiplierLabel.setEnabled(autoThresholdCheckBox.isSelected());
            if (stops) {
                settings.stopsAlertAutoThreshold = autoThresholdCheckBox.isSelected();
                if (autoThresholdCheckBox.isSelected()) {
                    indicator.checkStops(true);
                }
            } else {
                settings.icebergsAlertAutoThreshold = autoThresholdCheckBox.isSelected();
                if (autoThresholdCheckBox.isSelected()) {
                    indicator.checkIcebergs(true);
                }
            }
            indicator.applySettings();
        });
        // Applies the same enable rules once for the initial state, because the action listener
        // fires only on user clicks.
        thresholdSpinner.setEnabled(!autoThresholdCheckBox.isSelected());
        sdIntervalSpinner.setEnabled(autoThresholdCheckBox.isSelected());
        sdMultiplierSlider.setEnabled(autoThresholdCheckBox.isSelected());
        sdMultiplierLabel.setEnabled(autoThresholdCheckBox.isSelected());

        autoThresholdCheckBox.setName("Stops&Icebergs On-Chart;" + (stops ? "stops" : "icebergs") + "AlertsAutoThreshold");
    }

    /**
     * Stacks four sections: the threshold row first, then the SD, template and Telegram panels,
     * which start hidden.
     */
    public void buildLayout(boolean stops) {
        JPanel sdCalcPanel = new JPanel();
        sdCalcPanel.setLayout(new GridBagLayout());
        sdCalcPanel.setVisible(false);
        final GridBagConstraints constraintsSd = new GridBagConstraints();
        constraintsSd.fill = GridBagConstraints.HORIZONTAL;
        constraintsSd.weightx = 0;
        constraintsSd.anchor = GridBagConstraints.EAST;
        constraintsSd.insets = new Insets(5, 5, 5, 5);

        // Row 0 stays empty; rows 1 to 5 of column 0 hold separator, auto checkbox, interval
        // label, multiplier label and separator.
        constraintsSd.gridx = 0;
        constraintsSd.gridy = 0;

        constraintsSd.gridy++;
        constraintsSd.gridwidth = GridBagConstraints.REMAINDER;
        sdCalcPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraintsSd);

        constraintsSd.gridy++;
        sdCalcPanel.add(new TooltipPanel(autoThresholdCheckBox, "Sets automatic size threshold based on the current " +
                "settings"), constraintsSd);

        constraintsSd.gridwidth = GridBagConstraints.RELATIVE;
        constraintsSd.gridy++;
        final JLabel sdIntervalLabel = new JLabel("SD interval, minutes");
        sdIntervalLabel.setToolTipText("Sets the time interval (moving window) to calculate the "
                + "standard deviation on");
        sdCalcPanel.add(sdIntervalLabel, constraintsSd);
        constraintsSd.gridy++;
        final JLabel sdMultiplierLabel = new JLabel("SD multiplier");
        sdMultiplierLabel.setToolTipText("Sets the standard deviation multiplier. The higher "
                + "the value is - the higher is the threshold");
        sdCalcPanel.add(sdMultiplierLabel, constraintsSd);
        constraintsSd.gridy++;
        constraintsSd.gridwidth = GridBagConstraints.REMAINDER;
        sdCalcPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraintsSd);

        // Column 1 is placed by absolute rows, so gridy 3 and 4 must stay equal to the rows of the
        // interval and multiplier labels above; weightx 1 lets these inputs take the spare width.
        constraintsSd.gridwidth = GridBagConstraints.RELATIVE;
        constraintsSd.gridx = 1;
        constraintsSd.gridy = 3;
        constraintsSd.weightx = 1;
        sdCalcPanel.add(new TooltipPanel(sdIntervalSpinner, "Sets the time interval (moving window) to calculate " +
                "the "
                + "standard deviation on"), constraintsSd);
        constraintsSd.gridy++;
        sdCalcPanel.add(new TooltipPanel(sdMultiplierPanel, "Sets the standard deviation multiplier. The higher "
                + "the value is - the higher is the threshold"), constraintsSd);


        JPanel textAlerts = new JPanel();
        textAlerts.setLayout(new GridBagLayout());
        textAlerts.setVisible(false);
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(5, 5, 5, 5);

        constraints.gridx = 0;
        constraints.gridy = 0;

        // The stop-runs checkbox takes row 0 only on the stops panel, which moves every row below
        // it down by one.
        if (stops) {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            textAlerts.add(new TooltipPanel(showOnlyStopsCheckBox, "Show only stop chains " +
                    "executed on multiple price levels"), constraints);
            constraints.gridy++;
        }

        // After the += 2 the template row r is 3 for stops (0 + 1 + 2) and 2 for icebergs (0 + 2).
        constraints.gridx = 0;
        constraints.gridy += 2;

        // The template spans columns 0–1 at row r and is the only cell with weightx 1. The example
        // spans columns 0–2 at r+1, with the test button at column 3. Stepping back up to row r,
        // reset takes column 3 and info column 2.
        constraints.gridwidth = 2;
        textAlerts.add(templateField, constraints);
        constraints.weightx = 0;
        constraints.gridy++;
        constraints.gridwidth = 3;
        textAlerts.add(exampleLabel, constraints);
        constraints.gridx += 3;
        constraints.gridwidth = 1;
        textAlerts.add(testAlertButton, constraints);
        constraints.gridy--;
        textAlerts.add(resetButton, constraints);
        constraints.gridx--;
        textAlerts.add(infoButton, constraints);

        JPanel telegramPanel = new JPanel();
        telegramPanel.setLayout(new GridBagLayout());
        telegramPanel.setVisible(false);
        final GridBagConstraints constraintsTelegram = new GridBagConstraints();
        constraintsTelegram.fill = GridBagConstraints.HORIZONTAL;
        constraintsTelegram.weightx = 1;
        constraintsTelegram.anchor = GridBagConstraints.WEST;
        constraintsTelegram.insets = new Insets(5, 5, 5, 5);

        constraintsTelegram.gridx = 0;
        constraintsTelegram.gridy = 0;

        constraintsTelegram.gridwidth = GridBagConstraints.REMAINDER;
        telegramPanel.add(new JSeparator(SwingConstants.HORIZONTAL), constraintsTelegram);

        constraintsTelegram.gridwidth = GridBagConstraints.RELATIVE;
        constraintsTelegram.gridy++;
        telegramPanel.add(new TooltipPanel(telegramCheckBox,
                "In order to receive telegram notifications, you need to enable sound alerts."), constraintsTelegram);

        JPanel thresholdPanel = new JPanel();
        thresholdPanel.setLayout(new GridBagLayout());

        // Uses the visibility of textAlerts as the only state: all three hidden sections are set
        // to its negation, and the icon switches between show and hide.
        JButton toggleButton = new JButton();
        toggleButton.setIcon(SitIndicator.showIcon);
        toggleButton.setPreferredSize(new java.awt.Dimension(22, 22));
        toggleButton.setMaximumSize(new java.awt.Dimension(22, 22));
        toggleButton.addActionListener(e -> {
            boolean newVisible = !textAlerts.isVisible();
            textAlerts.setVisible(newVisible);
            sdCalcPanel.setVisible(newVisible);
            telegramPanel.setVisible(newVisible);
            if (newVisible) {
                toggleButton.setIcon(SitIndicator.hideIcon);
            } else {
                toggleButton.setIcon(SitIndicator.showIcon);
            }
        });


        // One row: the toggle sits at column 0 without stretch, then the enable checkbox, label
        // and spinner fill columns 1–3 with weightx 1.
        final GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.insets = new Insets(4, 2, 4, 2);
        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.weightx = 0;

        constraints2.anchor = GridBagConstraints.LINE_START;
        thresholdPanel.add(toggleButton, constraints2);
        constraints2.weightx = 1;
        constraints2.anchor = GridBagConstraints.CENTER;
        constraints2.gridx++;
        thresholdPanel.add(enableAlertCheckBox, constraints2);
        constraints2.gridx++;
        thresholdPanel.add(new JLabel("Alert threshold (>=)"), constraints2);
        constraints2.gridx++;
        constraints2.anchor = GridBagConstraints.LINE_END;
        thresholdPanel.add(thresholdSpinner, constraints2);

        // A vertical box stacks the sections in this order; hidden sections take no space until
        // toggled.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(thresholdPanel);
        add(sdCalcPanel);
        add(textAlerts);
        add(telegramPanel);
    }

    /**
     * Pushes the stored settings back into each settings-bound control. Setting the template text
     * fires the document listener, and changed spinner or slider values fire their change
     * listeners, which write the same values back. Checkbox setSelected fires no action listener,
     * so the enable rules are reapplied by hand at the end.
     */
    void updateControls(boolean stops) {
        SitIndicatorSettings settings = indicator.getSettings();
        templateField.setText(stops ?
                settings.stopsAlertTemplate :
                settings.icebergsAlertTemplate);
        updateExample.run();
        enableAlertCheckBox.setSelected(stops ?
                settings.stopsAlertEnabled :
                settings.icebergsAlertEnabled);

        // Runs this group's auto-threshold check directly, since selecting the auto checkbox below
        // does not trigger its listener.
        if (stops && settings.stopsAlertAutoThreshold) {
            indicator.checkStops(true);
        } else if (!stops && settings.icebergsAlertAutoThreshold) {
            indicator.checkIcebergs(true);
        }

        TelegramSettingsExtended telegramSettings = settings.telegramSettings;
        telegramCheckBox.setSelected(stops ? telegramSettings.getSecondaryEnabled() : telegramSettings.getPrimaryEnabled());
        thresholdSpinner.setValue(stops ?
                settings.stopsAlertThreshold :
                settings.icebergsAlertThreshold);
        showOnlyStopsCheckBox.setSelected(settings.showOnlyStopsTBPLAlerts);
        sdIntervalSpinner.setValue(stops ?
                settings.stopsAlertSdInterval :
                settings.icebergsAlertSdInterval);
        sdIntervalSpinner.setEnabled(stops ?
                settings.stopsAlertAutoThreshold :
                settings.icebergsAlertAutoThreshold);
        setSliderMultiplier(stops ?
                        settings.stopsAlertSdMultiplier :
                        settings.icebergsAlertSdMultiplier,
                        sdMultiplierSlider);
        sdMultiplierLabel.setText(Double.toString(getSliderMultiplier(sdMultiplierSlider)));
        autoThresholdCheckBox.setSelected(
                stops ?
                        settings.stopsAlertAutoThreshold :
                        settings.icebergsAlertAutoThreshold);
        thresholdSpinner.setEnabled(!autoThresholdCheckBox.isSelected());
        sdIntervalSpinner.setEnabled(autoThresholdCheckBox.isSelected());
        sdMultiplierSlider.setEnabled(autoThresholdCheckBox.isSelected());
        sdMultiplierLabel.setEnabled(autoThresholdCheckBox.isSelected());
    }

    /**
     * Divides the slider's int by 10 to get the multiplier, e.g. 37 gives 3.7.
     */
    private double getSliderMultiplier(JSlider slider) {
        return ((double) slider.getValue()) / 10;
    }

    /**
     * Multiplies by 10 and truncates toward zero, so 2.57 becomes 25 (2.5) and digits beyond one
     * decimal are lost; results outside 0..100 are clamped by the slider's model.
     */
    void setSliderMultiplier(double multiplier, JSlider slider) {
        slider.setValue((int) (multiplier * 10));
    }
}
