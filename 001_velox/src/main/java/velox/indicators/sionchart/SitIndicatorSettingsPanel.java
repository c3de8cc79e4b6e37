/*
 * Builds the controls for the stops display: colors, visibility switches, size thresholds, icon
 * and line sliders, aggregation area sliders, and an automatic threshold driven by an interval and
 * a multiplier. Each listener writes its value into the shared SitIndicatorSettings object taken
 * once from the indicator and then calls applySettings. The automatic threshold controls also call
 * checkStops(true) while that mode is on. buildControls must run before loadSettings, which pushes
 * stored values back into the controls and redoes the enable rules that the listeners otherwise
 * maintain.
 */
package velox.indicators.sionchart;

import java.awt.Color;
import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import velox.gui.colors.ColorsConfigItem;
import velox.indicators.sionchart.support.Utils;

public class SitIndicatorSettingsPanel {
    final SitIndicator indicator;
    ColorsConfigItem askColorConfig;
    ColorsConfigItem bidColorConfig;

    /**
     * Manual stop size threshold and aggregation threshold, both given 0..Integer.MAX_VALUE
     * integer models in buildControls.
     */
    final JSpinner thresholdSpinner = new JSpinner();
    final JSpinner aggThresholdSpinner = new JSpinner();

    /**
     * The check boxes map to settings flags: only stop runs to showOnlyStopsTBPL, volumes to
     * showStopsTotals, filtered icons to stopsShowHiddenIcons, and not aggregated to
     * stopsNotAggregated.
     */
    final JCheckBox showOnlyStopRuns = new JCheckBox("Show only stop runs");
    final JCheckBox showStops = new JCheckBox("Show stops      ");
    final JCheckBox showVolumes = new JCheckBox("Show volumes");
    final JCheckBox showStopsNumber = new JCheckBox("Show stop chains number");
    final JCheckBox showFilteredIcons = new JCheckBox("Show filtered icons");
    final JCheckBox notAggregated = new JCheckBox("Not aggregated view");

    private final JLabel iconsSizeLabel = new JLabel();
    /**
     * Icon height slider, 12..30 and starting at 20; its label shows the raw value.
     */
    private final JSlider iconsSizeSlider = new JSlider(JSlider.HORIZONTAL, 12, 30, 20);
    public final JPanel iconsSizePanel = new JPanel();

    private final JLabel iconsOffsetLabel = new JLabel();
    /**
     * Icon offset slider, 0..200 and starting at 30.
     */
    private final JSlider iconsOffsetSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 30);
    public final JPanel iconsOffsetPanel = new JPanel();

    private final JLabel orderLineWidthLabel = new JLabel();
    /**
     * Line widths run 1..5; the order line starts at 3 and the offset line at 2.
     */
    private final JSlider orderLineWidthSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 3);
    public final JPanel orderLinePanel = new JPanel();

    private final JLabel offsetLineWidthLabel = new JLabel();
    private final JSlider offsetLineWidthSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 2);
    public final JPanel offsetLinePanel = new JPanel();

    private final JLabel priceAreaLabel = new JLabel();
    /**
     * Price area is kept in tenths: 10..200 reads as 1.0..20.0 in the label, while the settings
     * store the raw slider integer.
     */
    private final JSlider priceAreaSlider = new JSlider(JSlider.HORIZONTAL, 10, 200, 10);
    public final JPanel priceAreaPanel = new JPanel();

    private final JLabel timeAreaLabel = new JLabel();
    /**
     * Time area uses the same tenths scale, with 10..100 shown as 1.0..10.0.
     */
    private final JSlider timeAreaSlider = new JSlider(JSlider.HORIZONTAL, 10, 100, 10);
    public final JPanel timeAreaPanel = new JPanel();

    /**
     * When checked, the manual threshold spinner is disabled and the interval spinner and
     * multiplier slider take over.
     */
    final JCheckBox autoThresholdCheck = new JCheckBox("Automatic individual threshold");
    JSpinner sdIntervalSpinner = new JSpinner();
    private final JLabel sdMultiplierLabel = new JLabel();
    /**
     * Multiplier slider, 0..100 in tenths, which is 0.0..10.0 as stored in settings.
     */
    private final JSlider sdMultiplierSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
    public final JPanel sdMultiplierPanel = new JPanel();

    private final JLabel hiddenTransparencyLabel = new JLabel();
    /**
     * Transparency for filtered icons, 30..90; it is enabled only while filtered icons are shown.
     */
    private final JSlider hiddenTransparencySlider = new JSlider(JSlider.HORIZONTAL, 30, 90, 30);
    public final JPanel hiddenTransparencyPanel = new JPanel();


    /**
     * Listeners are attached before loadSettings fills in the values, so the controls start in
     * sync with the stored settings.
     */
    public SitIndicatorSettingsPanel(SitIndicator indicator) {
        this.indicator = indicator;
        buildControls();
        loadSettings();
    }

    void buildControls() {
        // Every listener below closes over this one object, so later changes must go into it
        // rather than into a new instance.
        SitIndicatorSettings s = indicator.getSettings();

        {
            // The ask and bid pickers each get the stored color, the indicator's default color and
            // a callback that stores the pick and reapplies the settings.
            Consumer<Color> askChangeConsumer = colorCode -> {
                s.stopsAskColor = colorCode;
                indicator.applySettings();
            };
            askColorConfig = new ColorsConfigItem(
                    s.stopsAskColor,
                    SitIndicator.STOPS_ASK_COLOR,
                    askChangeConsumer
            );
            askColorConfig.setName("Stops&Icebergs On-Chart;stopsAsksColorConfig");
        }

        {
            Consumer<Color> bidChangeConsumer = colorCode -> {
                s.stopsBidColor = colorCode;
                indicator.applySettings();
            };

            bidColorConfig = new ColorsConfigItem(
                    s.stopsBidColor,
                    SitIndicator.STOPS_BID_COLOR,
                    bidChangeConsumer
            );
            bidColorConfig.setName("Stops&Icebergs On-Chart;stopsBidsColorConfig");
        }

        // Check box listeners run on user clicks only, because setSelected in loadSettings fires
        // no action event.
        showStops.addActionListener(e -> {
            s.showStops = showStops.isSelected();
            indicator.applySettings();
        });
        showStops.setName("Stops&Icebergs On-Chart;showStops");

        showOnlyStopRuns.addActionListener(e -> {
            s.showOnlyStopsTBPL = showOnlyStopRuns.isSelected();
            indicator.applySettings();
        });
        showOnlyStopRuns.setName("Stops&Icebergs On-Chart;showOnlyStopsThatBreakPriceLevel");

        showVolumes.addActionListener(e -> {
            s.showStopsTotals = showVolumes.isSelected();
            indicator.applySettings();
        });
        showVolumes.setName("Stops&Icebergs On-Chart;showVolumes");

        showStopsNumber.addActionListener(e -> {
            s.showStopsNumber = showStopsNumber.isSelected();
            indicator.applySettings();
        });
        showStopsNumber.setName("Stops&Icebergs On-Chart;showStopsNumber");

        showFilteredIcons.addActionListener(e -> {
            s.stopsShowHiddenIcons = showFilteredIcons.isSelected();
            indicator.applySettings();

            // The transparency controls matter only for filtered icons, so they follow this box's
            // state.
            hiddenTransparencyLabel.setEnabled(showFilteredIcons.isSelected());
            hiddenTransparencySlider.setEnabled(showFilteredIcons.isSelected());
        });
        showFilteredIcons.setName("Stops&Icebergs On-Chart;stopsShowHiddenIcons");

        notAggregated.addActionListener(e -> {
            s.stopsNotAggregated = notAggregated.isSelected();
            indicator.applySettings();

            // Price and time area controls are disabled while this box is checked and enabled
            // otherwise.
            priceAreaLabel.setEnabled(!notAggregated.isSelected());
            priceAreaSlider.setEnabled(!notAggregated.isSelected());
            timeAreaLabel.setEnabled(!notAggregated.isSelected());
            timeAreaSlider.setEnabled(!notAggregated.isSelected());
        });
        notAggregated.setToolTipText("Disable icons aggregation");
        notAggregated.setName("Stops&Icebergs On-Chart;stopsNotAggregated");

        // Zero to Integer.MAX_VALUE in steps of one; the model holds Integer values, so the cast
        // in the listener holds.
        thresholdSpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        Utils.enableCommitOnValidEdit(thresholdSpinner);
        thresholdSpinner.addChangeListener(e -> {
            s.stopsThreshold = (Integer) thresholdSpinner.getValue();
            indicator.applySettings();
        });
        thresholdSpinner.setName("Stops&Icebergs On-Chart;stopsThresholdSize");

        aggThresholdSpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        Utils.enableCommitOnValidEdit(aggThresholdSpinner);
        aggThresholdSpinner.addChangeListener(e -> {
            s.stopsAggThreshold = (Integer) aggThresholdSpinner.getValue();
            indicator.applySettings();
        });
        aggThresholdSpinner.setName("Stops&Icebergs On-Chart;stopsAggThresholdSize");

        iconsSizePanel.setLayout(new BoxLayout(iconsSizePanel, BoxLayout.Y_AXIS));
        iconsSizePanel.add(iconsSizeLabel);
        iconsSizePanel.add(iconsSizeSlider);
        iconsSizeLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Unlike the check boxes, slider listeners also fire from setValue in loadSettings
        // whenever the value changes, which writes the same number back and reapplies the
        // settings.
        iconsSizeSlider.addChangeListener(e -> {
            s.stopsIconsHeight = iconsSizeSlider.getValue();
            iconsSizeLabel.setText(Integer.toString(iconsSizeSlider.getValue()));
            indicator.applySettings();
            iconsSizeSlider.repaint();
        });
        iconsSizeSlider.setName("Stops&Icebergs On-Chart;stopsIconsSize");

        hiddenTransparencyPanel.setLayout(new BoxLayout(hiddenTransparencyPanel, BoxLayout.Y_AXIS));
        hiddenTransparencyPanel.add(hiddenTransparencyLabel);
        hiddenTransparencyPanel.add(hiddenTransparencySlider);
        hiddenTransparencyLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The listeners update the label text themselves, so it follows the slider while it is
        // dragged.
        hiddenTransparencySlider.addChangeListener(e -> {
            s.stopsHiddenTransparency = hiddenTransparencySlider.getValue();
            hiddenTransparencyLabel.setText(Integer.toString(hiddenTransparencySlider.getValue()));
            indicator.applySettings();
            hiddenTransparencySlider.repaint();
        });
        hiddenTransparencySlider.setName("Stops&Icebergs On-Chart;stopsHiddenTransparency");

        orderLinePanel.setLayout(new BoxLayout(orderLinePanel, BoxLayout.Y_AXIS));
        orderLinePanel.add(orderLineWidthLabel);
        orderLinePanel.add(orderLineWidthSlider);
        orderLineWidthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        orderLineWidthSlider.addChangeListener(e -> {
            s.stopsOrderLineWidth = orderLineWidthSlider.getValue();
            orderLineWidthLabel.setText(Integer.toString(orderLineWidthSlider.getValue()));
            indicator.applySettings();
            orderLineWidthSlider.repaint();
        });
        orderLineWidthSlider.setName("Stops&Icebergs On-Chart;stopsOrderLineWidth");

        offsetLinePanel.setLayout(new BoxLayout(offsetLinePanel, BoxLayout.Y_AXIS));
        offsetLinePanel.add(offsetLineWidthLabel);
        offsetLinePanel.add(offsetLineWidthSlider);
        offsetLineWidthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        offsetLineWidthSlider.addChangeListener(e -> {
            s.stopsOffsetLineWidth = offsetLineWidthSlider.getValue();
            offsetLineWidthLabel.setText(Integer.toString(offsetLineWidthSlider.getValue()));
            indicator.applySettings();
            offsetLineWidthSlider.repaint();
        });
        offsetLineWidthSlider.setName("Stops&Icebergs On-Chart;stopsOffsetLineWidth");

        iconsOffsetPanel.setLayout(new BoxLayout(iconsOffsetPanel, BoxLayout.Y_AXIS));
        iconsOffsetPanel.add(iconsOffsetLabel);
        iconsOffsetPanel.add(iconsOffsetSlider);
        iconsOffsetLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        iconsOffsetSlider.addChangeListener(e -> {
            s.stopsIconsOffset = iconsOffsetSlider.getValue();
            iconsOffsetLabel.setText(Integer.toString(iconsOffsetSlider.getValue()));
            indicator.applySettings();
        });
        iconsOffsetSlider.setName("Stops&Icebergs On-Chart;stopsIconsOffset");

        priceAreaPanel.setLayout(new BoxLayout(priceAreaPanel, BoxLayout.Y_AXIS));
        priceAreaPanel.add(priceAreaLabel);
        priceAreaPanel.add(priceAreaSlider);
        priceAreaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        priceAreaSlider.addChangeListener(e -> {
            s.stopsPriceAreaMultiplier = priceAreaSlider.getValue();
            // Example: slider value 35 is stored as 35 and labelled 3.5.
            priceAreaLabel.setText(Double.toString(priceAreaSlider.getValue() / 10.0));
            indicator.applySettings();
            priceAreaSlider.repaint();
        });
        priceAreaSlider.setName("Stops&Icebergs On-Chart;stopsPriceAreaMultiplier");

        timeAreaPanel.setLayout(new BoxLayout(timeAreaPanel, BoxLayout.Y_AXIS));
        timeAreaPanel.add(timeAreaLabel);
        timeAreaPanel.add(timeAreaSlider);
        timeAreaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        timeAreaSlider.addChangeListener(e -> {
            s.stopsTimeAreaMultiplier = timeAreaSlider.getValue();
            timeAreaLabel.setText(Double.toString(timeAreaSlider.getValue() / 10.0));
            indicator.applySettings();
            timeAreaSlider.repaint();
        });
        timeAreaSlider.setName("Stops&Icebergs On-Chart;stopsTimeAreaMultiplier");

        // The interval spinner allows 1..1440, and its tooltip reads Values range: 1..1440, built
        // from the model's own bounds.
        SpinnerNumberModel m = new SpinnerNumberModel(1, 1, 1440, 1);
        sdIntervalSpinner.setModel(m);
        sdIntervalSpinner.setToolTipText("Values range: " + m.getMinimum() + ".." + m.getMaximum());
        Utils.enableCommitOnValidEdit(sdIntervalSpinner);
        // Spinner listeners fire on committed value changes, including setValue calls from
        // loadSettings.
        sdIntervalSpinner.addChangeListener(e -> {
            s.stopsSdInterval = (Integer) sdIntervalSpinner.getValue();
            // The automatic threshold is recomputed through checkStops(true) only while it is
            // enabled; otherwise only the stored interval changes.
            if (s.stopsAutoThreshold) {
                indicator.checkStops(true);
            }
            indicator.applySettings();
        });
        sdIntervalSpinner.setName("Stops&Icebergs On-Chart;stopsSdInterval");

        sdMultiplierPanel.setLayout(new BoxLayout(sdMultiplierPanel, BoxLayout.Y_AXIS));
        sdMultiplierPanel.add(sdMultiplierLabel);
        sdMultiplierPanel.add(sdMultiplierSlider);
        sdMultiplierLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        sdMultiplierSlider.addChangeListener(e -> {
            // The setting receives the slider value divided by ten, so 25 becomes 2.5.
            s.stopsSdMultiplier = getSdMultiplier();
            sdMultiplierLabel.setText(Double.toString(getSdMultiplier()));
            if (s.stopsAutoThreshold) {
                indicator.checkStops(true);
            }
            indicator.applySettings();
        });
        sdMultiplierSlider.setName("Stops&Icebergs On-Chart;stopsSdMultiplier");

        autoThresholdCheck.addActionListener(e -> {
            s.stopsAutoThreshold = autoThresholdCheck.isSelected();
            // Exactly one threshold mode is editable: the manual spinner when automatic is off,
            // and the interval and multiplier controls when it is on.
            thresholdSpinner.setEnabled(!s.stopsAutoThreshold);
            sdIntervalSpinner.setEnabled(s.stopsAutoThreshold);
            sdMultiplierSlider.setEnabled(s.stopsAutoThreshold);
            sdMultiplierLabel.setEnabled(s.stopsAutoThreshold);
            if (s.stopsAutoThreshold) {
                indicator.checkStops(true);
            }
            indicator.applySettings();
        });
        autoThresholdCheck.setName("Stops&Icebergs On-Chart;stopsAutoThreshold");
    }

    /**
     * Pushes stored values into every control. Labels are set explicitly because a slider whose
     * value does not change fires no event, and the enable rules are repeated because check box
     * listeners do not run here.
     */
    void loadSettings() {
        SitIndicatorSettings s = indicator.getSettings();
        askColorConfig.setColor(s.stopsAskColor, true);
        bidColorConfig.setColor(s.stopsBidColor, true);
        showStops.setSelected(s.showStops);
        showOnlyStopRuns.setSelected(s.showOnlyStopsTBPL);
        showVolumes.setSelected(s.showStopsTotals);
        showStopsNumber.setSelected(s.showStopsNumber);
        showFilteredIcons.setSelected(s.stopsShowHiddenIcons);
        hiddenTransparencySlider.setEnabled(showFilteredIcons.isSelected());
        hiddenTransparencyLabel.setEnabled(showFilteredIcons.isSelected());
        thresholdSpinner.setValue(s.stopsThreshold);
        aggThresholdSpinner.setValue(s.stopsAggThreshold);
        // JSlider clamps out-of-range values to its bounds, so each label is read back from the
        // slider rather than from the setting; a stored icon height of 40 shows as 30, and the
        // change listener then stores 30.
        iconsSizeSlider.setValue(s.stopsIconsHeight);
        iconsSizeLabel.setText(Integer.toString(iconsSizeSlider.getValue()));
        hiddenTransparencySlider.setValue(s.stopsHiddenTransparency);
        hiddenTransparencyLabel.setText(Integer.toString(hiddenTransparencySlider.getValue()));
        orderLineWidthSlider.setValue(s.stopsOrderLineWidth);
        orderLineWidthLabel.setText(Integer.toString(orderLineWidthSlider.getValue()));
        offsetLineWidthSlider.setValue(s.stopsOffsetLineWidth);
        offsetLineWidthLabel.setText(Integer.toString(offsetLineWidthSlider.getValue()));
        iconsOffsetSlider.setValue(s.stopsIconsOffset);
        iconsOffsetLabel.setText(Integer.toString(iconsOffsetSlider.getValue()));
        priceAreaSlider.setValue(s.stopsPriceAreaMultiplier);
        priceAreaLabel.setText(Double.toString(priceAreaSlider.getValue() / 10.0));
        timeAreaSlider.setValue(s.stopsTimeAreaMultiplier);
        timeAreaLabel.setText(Double.toString(timeAreaSlider.getValue() / 10.0));

        sdIntervalSpinner.setEnabled(s.stopsAutoThreshold);
        sdIntervalSpinner.setValue(s.stopsSdInterval);
        // Goes through the tenths conversion, so the label shows the value the slider can actually
        // hold.
        setSdMultiplier(s.stopsSdMultiplier);
        sdMultiplierLabel.setText(Double.toString(getSdMultiplier()));
        // setSelected does not run the auto-threshold listener, so loading never triggers
        // checkStops; the following lines copy that listener's enable rules.
        autoThresholdCheck.setSelected(s.stopsAutoThreshold);
        thresholdSpinner.setEnabled(!s.stopsAutoThreshold);
        sdIntervalSpinner.setEnabled(s.stopsAutoThreshold);
        sdMultiplierSlider.setEnabled(s.stopsAutoThreshold);
        sdMultiplierLabel.setEnabled(s.stopsAutoThreshold);

        // The check box state is set first, because the area controls read it back for their
        // enable state.
        notAggregated.setSelected(s.stopsNotAggregated);
        priceAreaLabel.setEnabled(!notAggregated.isSelected());
        priceAreaSlider.setEnabled(!notAggregated.isSelected());
        timeAreaLabel.setEnabled(!notAggregated.isSelected());
        timeAreaSlider.setEnabled(!notAggregated.isSelected());

    }

    // the slider works in tenths of the multiplier
    private double getSdMultiplier() {
        return sdMultiplierSlider.getValue() / 10.0;
    }

    private void setSdMultiplier(double d) {
        // Multiplies by ten and truncates toward zero, so 2.35 becomes slider 23 and reads back as
        // 2.3; values above 10.0 are clamped by the slider to 100.
        sdMultiplierSlider.setValue((int) (d * 10));
    }
}
