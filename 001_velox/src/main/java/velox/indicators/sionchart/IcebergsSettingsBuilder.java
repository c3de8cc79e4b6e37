/*
 * Builds the Swing controls for iceberg display, filtering and threshold settings and keeps them
 * in step with the indicator's settings object. createControls stacks each slider under its value
 * label in a vertical panel. It then attaches listeners that write each new value into settings
 * and call applySettings. Controls that feed the automatic threshold also call checkIcebergs(true)
 * before applying, but only while that mode is on. loadSettings pushes the stored values back into
 * the controls and sets which controls are enabled. The constructor must run createControls first,
 * because loadSettings uses the color items that createControls creates.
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

public class IcebergsSettingsBuilder {

    /**
     * Source of the settings object; each listener also calls applySettings or checkIcebergs on
     * it.
     */
    final SitIndicator indicator;

    private final JLabel iconsHeightLabel = new JLabel();
    /**
     * JSlider arguments are orientation, minimum, maximum and initial value, so icon height runs
     * from 12 to 30 and starts at 20 until loadSettings sets the stored value.
     */
    private final JSlider iconsHeightSlider = new JSlider(JSlider.HORIZONTAL, 12, 30, 20);
    /**
     * Holds the label above the slider; the label shows the slider's current value.
     */
    public  final JPanel iconsHeightPanel = new JPanel();

    private final JLabel iconsOffsetLabel = new JLabel();
    /**
     * Icon offset runs from 0 to 200. Unlike most sliders here, its listener does not repaint the
     * slider.
     */
    private final JSlider iconsOffsetSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, 30);
    public  final JPanel iconsOffsetPanel = new JPanel();

    private final JLabel orderLineWidthLabel = new JLabel();
    /**
     * Order line width runs from 1 to 5 and the offset line width uses the same range; both store
     * the raw slider value.
     */
    private final JSlider orderLineWidthSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 3);
    public final JPanel orderLineWidthPanel = new JPanel();

    private final JLabel offsetLineWidthLabel = new JLabel();
    private final JSlider offsetLineWidthSlider = new JSlider(JSlider.HORIZONTAL, 1, 5, 2);
    public final JPanel offsetLineWidthPanel = new JPanel();

    private final JLabel priceAreaLabel = new JLabel();
    /**
     * The price and time area sliders hold tenths: a raw value of 10..200 is shown as 1.0..20.0,
     * so 25 displays 2.5. Settings keep the raw integer.
     */
    private final JSlider priceAreaSlider = new JSlider(JSlider.HORIZONTAL, 10, 200, 10);
    public final JPanel priceAreaPanel = new JPanel();

    private final JLabel timeAreaLabel = new JLabel();
    private final JSlider timeAreaSlider = new JSlider(JSlider.HORIZONTAL, 10, 100, 10);
    public final JPanel timeAreaPanel = new JPanel();

    /**
     * Assigned in createControls and null until then.
     */
    ColorsConfigItem askColorConfig;
    ColorsConfigItem bidColorConfig;
    /**
     * Both spinners receive their number models in createControls.
     */
    final JSpinner thresholdSpinner = new JSpinner();
    final JSpinner aggThresholdSpinner = new JSpinner();
    final JCheckBox showIcebergsBox = new JCheckBox("Show icebergs");
    final JCheckBox showDetectionsBox = new JCheckBox("Show detection icons");
    final JCheckBox showTradesBox = new JCheckBox("Show trade icons");
    final JCheckBox showCancellationsBox = new JCheckBox("Show cancellation icons");
    final JCheckBox showExecutionsBox = new JCheckBox("Show execution icons");
    final JCheckBox showActiveBox = new JCheckBox("Show active icons");
    final JCheckBox showTotalsBox = new JCheckBox("Show total volume");
    final JCheckBox showLettersBox = new JCheckBox("Show event type");
    final JCheckBox showEventVolumesBox = new JCheckBox("Show event volume");
    final JCheckBox showIcebergsNumberBox = new JCheckBox("Show icebergs number");
    final JCheckBox applyThresholdBox = new JCheckBox("Apply threshold to active icebergs");
    final JCheckBox autoThresholdBox = new JCheckBox("Automatic individual threshold");
    final JCheckBox showHiddenIconsBox = new JCheckBox("Show filtered icons");
    final JCheckBox aggregateBox = new JCheckBox("Aggregate E and C");
    final JCheckBox notAggregatedBox = new JCheckBox("Not aggregated view");
    final JSpinner sdIntervalSpinner = new JSpinner();
    private final JLabel sdMultiplierLabel = new JLabel();
    /**
     * Also holds tenths: 0..100 means a multiplier of 0.0..10.0, and getSdMultiplier and
     * setSdMultiplier do the conversion.
     */
    private final JSlider sdMultiplierSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
    public final JPanel sdMultiplierPanel = new JPanel();

    private final JLabel hiddenTransparencyLabel = new JLabel();
    /**
     * Transparency runs from 30 to 90 and is stored and shown unscaled.
     */
    private final JSlider hiddenTransparencySlider = new JSlider(JSlider.HORIZONTAL, 30, 90, 30);
    public final JPanel hiddenTransparencyPanel = new JPanel();

    public IcebergsSettingsBuilder(SitIndicator indicator) {
        this.indicator = indicator;
        // Listeners must exist before loadSettings sets values, so that slider and spinner changes
        // made during loading reach the settings.
        createControls();
        loadSettings();
    }

    void createControls() {
        // Every listener below captures this settings instance; loadSettings fetches it again from
        // the indicator on each call.
        SitIndicatorSettings settings = indicator.getSettings();

        iconsHeightPanel.setLayout(new BoxLayout(iconsHeightPanel, BoxLayout.Y_AXIS));
        iconsHeightPanel.add(iconsHeightLabel);
        iconsHeightPanel.add(iconsHeightSlider);
        iconsHeightLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        // JSlider fires change events on user drags and also when setValue changes the value, so
        // loadSettings can trigger this listener. The listener writes the value back and calls
        // applySettings.
        iconsHeightSlider.addChangeListener(e -> {
            settings.icebergsIconsHeight = iconsHeightSlider.getValue();
            iconsHeightLabel.setText(Long.toString(iconsHeightSlider.getValue()));
            indicator.applySettings();
            iconsHeightSlider.repaint();
        });
        iconsHeightSlider.setName("Stops&Icebergs On-Chart;" + "icebergsIconsSize");

        orderLineWidthPanel.setLayout(new BoxLayout(orderLineWidthPanel, BoxLayout.Y_AXIS));
        orderLineWidthPanel.add(orderLineWidthLabel);
        orderLineWidthPanel.add(orderLineWidthSlider);
        orderLineWidthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        orderLineWidthSlider.addChangeListener(e -> {
            settings.icebergsOrderLineWidth = orderLineWidthSlider.getValue();
            orderLineWidthLabel.setText(Long.toString(orderLineWidthSlider.getValue()));
            indicator.applySettings();
            orderLineWidthSlider.repaint();
        });
        orderLineWidthSlider.setName("Stops&Icebergs On-Chart;" + "icebergsOrderLineWidth");

        offsetLineWidthPanel.setLayout(new BoxLayout(offsetLineWidthPanel, BoxLayout.Y_AXIS));
        offsetLineWidthPanel.add(offsetLineWidthLabel);
        offsetLineWidthPanel.add(offsetLineWidthSlider);
        offsetLineWidthLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        offsetLineWidthSlider.addChangeListener(e -> {
            settings.icebergsOffsetLineWidth = offsetLineWidthSlider.getValue();
            offsetLineWidthLabel.setText(Long.toString(offsetLineWidthSlider.getValue()));
            indicator.applySettings();
            offsetLineWidthSlider.repaint();
        });
        offsetLineWidthSlider.setName("Stops&Icebergs On-Chart;" + "icebergsOffsetLineWidth");

        iconsOffsetPanel.setLayout(new BoxLayout(iconsOffsetPanel, BoxLayout.Y_AXIS));
        iconsOffsetPanel.add(iconsOffsetLabel);
        iconsOffsetPanel.add(iconsOffsetSlider);
        iconsOffsetLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

        iconsOffsetSlider.addChangeListener(e -> {
            settings.icebergsIconsOffset = iconsOffsetSlider.getValue();
            iconsOffsetLabel.setText(Long.toString(iconsOffsetSlider.getValue()));
            indicator.applySettings();
        });
        iconsOffsetSlider.setName("Stops&Icebergs On-Chart;" + "icebergsIconsOffset");

        priceAreaPanel.setLayout(new BoxLayout(priceAreaPanel, BoxLayout.Y_AXIS));
        priceAreaPanel.add(priceAreaLabel);
        priceAreaPanel.add(priceAreaSlider);
        priceAreaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        priceAreaSlider.addChangeListener(e -> {
            settings.icebergsPriceAreaMultiplier = priceAreaSlider.getValue();
            // The label divides by 10 as a double, so a raw value of 35 shows 3.5 while settings
            // keep 35.
            priceAreaLabel.setText(Double.toString(priceAreaSlider.getValue() / 10D));
            indicator.applySettings();
            priceAreaSlider.repaint();
        });
        priceAreaSlider.setName("Stops&Icebergs On-Chart;" + "icebergsPriceAreaMultiplier");

        timeAreaPanel.setLayout(new BoxLayout(timeAreaPanel, BoxLayout.Y_AXIS));
        timeAreaPanel.add(timeAreaLabel);
        timeAreaPanel.add(timeAreaSlider);
        timeAreaLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        timeAreaSlider.addChangeListener(e -> {
            settings.icebergsTimeAreaMultiplier = timeAreaSlider.getValue();
            timeAreaLabel.setText(Double.toString(timeAreaSlider.getValue() / 10D));
            indicator.applySettings();
            timeAreaSlider.repaint();
        });
        timeAreaSlider.setName("Stops&Icebergs On-Chart;" + "icebergsTimeAreaMultiplier");

        // Minimum 0, maximum Integer.MAX_VALUE and step 1 with an int initial value, so getValue
        // yields an Integer and the cast below holds.
        SpinnerNumberModel model = new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1);
        thresholdSpinner.setModel(model);
        Utils.enableCommitOnValidEdit(thresholdSpinner);
        thresholdSpinner.addChangeListener(e -> {
            settings.icebergsThreshold = (Integer) thresholdSpinner.getValue();
            indicator.applySettings();
        });
        thresholdSpinner.setName("Stops&Icebergs On-Chart;" + "icebergsThresholdSize");

        aggThresholdSpinner.setModel(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
        Utils.enableCommitOnValidEdit(aggThresholdSpinner);
        // The aggregate threshold has its own setting and the same 0..Integer.MAX_VALUE range, but
        // changing it does not recheck icebergs.
        aggThresholdSpinner.addChangeListener(e -> {
            settings.icebergsAggThreshold = (Integer) aggThresholdSpinner.getValue();
            indicator.applySettings();
        });
        aggThresholdSpinner.setName("Stops&Icebergs On-Chart;" + "icebergsAggThresholdSize");

        // The color item starts from the current ask color; the callback stores the chosen color
        // and reapplies the settings.
        Consumer<Color> asksApplyFunc = color -> {
            settings.icebergsAskColor = color;
            indicator.applySettings();
        };
        askColorConfig = new ColorsConfigItem(settings.icebergsAskColor, SitIndicator.ICEBERGS_ASK_COLOR, asksApplyFunc);
        askColorConfig.setName("Stops&Icebergs On-Chart;" + "icebergsAsksColorConfig");

        Consumer<Color> bidsApplyFunc = color -> {
            settings.icebergsBidColor = color;
            indicator.applySettings();
        };
        bidColorConfig = new ColorsConfigItem(settings.icebergsBidColor, SitIndicator.ICEBERGS_BID_COLOR, bidsApplyFunc);
        bidColorConfig.setName("Stops&Icebergs On-Chart;" + "icebergsBidsColorConfig");

        // Checkbox action listeners fire only on user clicks, not on setSelected, so loadSettings
        // must repeat any side effects by hand.
        showIcebergsBox.addActionListener(e -> {
            settings.showIcebergs = showIcebergsBox.isSelected();
            indicator.applySettings();
        });
        showIcebergsBox.setName("Stops&Icebergs On-Chart;" + "showIcebergs");

        showDetectionsBox.addActionListener(e -> {
            settings.showDetection = showDetectionsBox.isSelected();
            indicator.applySettings();
        });
        showDetectionsBox.setName("Stops&Icebergs On-Chart;" + "showDetections");

        showTradesBox.addActionListener(e -> {
            settings.showTrades = showTradesBox.isSelected();
            indicator.applySettings();
        });
        showTradesBox.setName("Stops&Icebergs On-Chart;" + "showTrades");

        // The execution, cancellation and active visibility flags feed the automatic threshold.
        // While it is on, icebergs are rechecked before the new settings are applied.
        showExecutionsBox.addActionListener(e -> {
            settings.showExecution = showExecutionsBox.isSelected();
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        showExecutionsBox.setName("Stops&Icebergs On-Chart;" + "showExecutions");

        showCancellationsBox.addActionListener(e -> {
            settings.showCancellation = showCancellationsBox.isSelected();
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        showCancellationsBox.setName("Stops&Icebergs On-Chart;" + "showCancellations");

        showActiveBox.addActionListener(e -> {
            settings.showActive = showActiveBox.isSelected();
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        showActiveBox.setName("Stops&Icebergs On-Chart;" + "showActive");

        showTotalsBox.addActionListener(e -> {
            settings.showTotals = showTotalsBox.isSelected();
            indicator.applySettings();
        });
        showTotalsBox.setName("Stops&Icebergs On-Chart;" + "showTotals");

        showLettersBox.addActionListener(e -> {
            settings.showLetters = showLettersBox.isSelected();
            indicator.applySettings();
        });
        showLettersBox.setName("Stops&Icebergs On-Chart;" + "showLetters");

        showEventVolumesBox.addActionListener(e -> {
            settings.showEventVolumes = showEventVolumesBox.isSelected();
            indicator.applySettings();
        });
        showEventVolumesBox.setName("Stops&Icebergs On-Chart;" + "showEventVolumes");

        showIcebergsNumberBox.addActionListener(e -> {
            settings.showIcebergsNumber = showIcebergsNumberBox.isSelected();
            indicator.applySettings();
        });
        showIcebergsNumberBox.setName("Stops&Icebergs On-Chart;" + "showIcebergsNumber");

        applyThresholdBox.addActionListener(e -> {
            settings.applyThresholdToActive = applyThresholdBox.isSelected();
            indicator.applySettings();
        });
        applyThresholdBox.setName("Stops&Icebergs On-Chart;" + "applyThresholdToActiveIcebergs");

        // The transparency slider and label are enabled only while filtered icons are shown.
        showHiddenIconsBox.addActionListener(e -> {
            settings.icebergsShowHiddenIcons = showHiddenIconsBox.isSelected();
            indicator.applySettings();
            hiddenTransparencyLabel.setEnabled(showHiddenIconsBox.isSelected());
            hiddenTransparencySlider.setEnabled(showHiddenIconsBox.isSelected());
        });
        showHiddenIconsBox.setName("Stops&Icebergs On-Chart;" + "icebergsShowHiddenIcons");

        aggregateBox.addActionListener(e -> {
            settings.aggregateEC = aggregateBox.isSelected();
            indicator.applySettings();
        });
        aggregateBox.setToolTipText("Calculate executed and partially executed icebergs volume together");
        aggregateBox.setName("Stops&Icebergs On-Chart;" + "aggregateEC");

        // While the not-aggregated view is selected, the price and time area controls are
        // disabled; clearing it enables them again.
        notAggregatedBox.addActionListener(e -> {
            settings.icebergsNotAggregated = notAggregatedBox.isSelected();
            indicator.applySettings();
            priceAreaLabel.setEnabled(!notAggregatedBox.isSelected());
            priceAreaSlider.setEnabled(!notAggregatedBox.isSelected());
            timeAreaLabel.setEnabled(!notAggregatedBox.isSelected());
            timeAreaSlider.setEnabled(!notAggregatedBox.isSelected());
        });
        notAggregatedBox.setToolTipText("Disable icons aggregation");
        notAggregatedBox.setName("Stops&Icebergs On-Chart;" + "icebergsNotAggregated");

        // The interval runs from 1 to 24 * 60 = 1440 with step 1, and the tooltip reads the bounds
        // from the model, giving "Values range: 1..1440".
        SpinnerNumberModel sdIntervalModel = new SpinnerNumberModel(1, 1, 24 * 60, 1);
        sdIntervalSpinner.setModel(sdIntervalModel);
        sdIntervalSpinner.setToolTipText("Values range: " + sdIntervalModel.getMinimum() + ".." + sdIntervalModel.getMaximum());
        Utils.enableCommitOnValidEdit(sdIntervalSpinner);
        sdIntervalSpinner.addChangeListener(e -> {
            settings.icebergsSdInterval = (Integer) sdIntervalSpinner.getValue();
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        sdIntervalSpinner.setName("Stops&Icebergs On-Chart;" + "icebergsSdInterval");

        sdMultiplierPanel.setLayout(new BoxLayout(sdMultiplierPanel, BoxLayout.Y_AXIS));
        sdMultiplierPanel.add(sdMultiplierLabel);
        sdMultiplierPanel.add(sdMultiplierSlider);
        sdMultiplierLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Stores the multiplier as a double, for example 15 on the slider becomes 1.5. A recheck
        // follows only in automatic mode.
        sdMultiplierSlider.addChangeListener(e -> {
            settings.icebergsSdMultiplier = getSdMultiplier();
            sdMultiplierLabel.setText(Double.toString(getSdMultiplier()));
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        sdMultiplierSlider.setName("Stops&Icebergs On-Chart;" + "icebergsSdMultiplier");

        hiddenTransparencyPanel.setLayout(new BoxLayout(hiddenTransparencyPanel, BoxLayout.Y_AXIS));
        hiddenTransparencyPanel.add(hiddenTransparencyLabel);
        hiddenTransparencyPanel.add(hiddenTransparencySlider);
        hiddenTransparencyLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        hiddenTransparencySlider.addChangeListener(e -> {
            settings.icebergsHiddenTransparency = hiddenTransparencySlider.getValue();
            hiddenTransparencyLabel.setText(Long.toString(hiddenTransparencySlider.getValue()));
            indicator.applySettings();
        });
        hiddenTransparencyLabel.setName("Stops&Icebergs On-Chart;" + "hiddenIcebergsTransparency");

        // Automatic mode disables the manual threshold spinner and enables the sd interval and
        // multiplier controls; turning it off reverses this. Icebergs are rechecked only when the
        // mode is switched on.
        autoThresholdBox.addActionListener(e -> {
            settings.icebergsAutoThreshold = autoThresholdBox.isSelected();
            thresholdSpinner.setEnabled(!settings.icebergsAutoThreshold);
            sdIntervalSpinner.setEnabled(settings.icebergsAutoThreshold);
            sdMultiplierSlider.setEnabled(settings.icebergsAutoThreshold);
            sdMultiplierLabel.setEnabled(settings.icebergsAutoThreshold);
            if (settings.icebergsAutoThreshold) {
                indicator.checkIcebergs(true);
            }
            indicator.applySettings();
        });
        autoThresholdBox.setName("Stops&Icebergs On-Chart;" + "icebergsAutoThreshold");
    }

    /**
     * Copies the stored settings into the controls. A slider or spinner fires its listener only
     * when the stored value differs from the current one. Checkboxes never fire, so the enabled
     * states and the recheck are set directly here.
     */
    void loadSettings() {
        SitIndicatorSettings settings = indicator.getSettings();

        iconsHeightSlider.setValue(settings.icebergsIconsHeight);
        // The label is set directly because setValue fires no event when the value is unchanged,
        // for example a stored height of 20 equal to the initial 20.
        iconsHeightLabel.setText(Long.toString(iconsHeightSlider.getValue()));

        iconsOffsetSlider.setValue(settings.icebergsIconsOffset);
        iconsOffsetLabel.setText(Long.toString(iconsOffsetSlider.getValue()));

        iconsOffsetSlider.setValue(settings.icebergsIconsOffset);
        iconsOffsetLabel.setText(Long.toString(iconsOffsetSlider.getValue()));

        orderLineWidthSlider.setValue(settings.icebergsOrderLineWidth);
        orderLineWidthLabel.setText(Long.toString(orderLineWidthSlider.getValue()));

        offsetLineWidthSlider.setValue(settings.icebergsOffsetLineWidth);
        offsetLineWidthLabel.setText(Long.toString(offsetLineWidthSlider.getValue()));

        priceAreaSlider.setValue(settings.icebergsPriceAreaMultiplier);
        priceAreaLabel.setText(Double.toString(priceAreaSlider.getValue() / 10D));

        timeAreaSlider.setValue(settings.icebergsTimeAreaMultiplier);
        timeAreaLabel.setText(Double.toString(timeAreaSlider.getValue() / 10D));

        timeAreaSlider.setValue(settings.icebergsTimeAreaMultiplier);
        timeAreaLabel.setText(Double.toString(timeAreaSlider.getValue() / 10D));

        // The color items exist only after createControls, which is why the constructor calls it
        // first.
        askColorConfig.setColor(settings.icebergsAskColor, true);
        bidColorConfig.setColor(settings.icebergsBidColor, true);
        thresholdSpinner.setValue(settings.icebergsThreshold);
        aggThresholdSpinner.setValue(settings.icebergsAggThreshold);
        showIcebergsBox.setSelected(settings.showIcebergs);
        showDetectionsBox.setSelected(settings.showDetection);
        showTradesBox.setSelected(settings.showTrades);
        showCancellationsBox.setSelected(settings.showCancellation);
        showExecutionsBox.setSelected(settings.showExecution);
        showActiveBox.setSelected(settings.showActive);
        showTotalsBox.setSelected(settings.showTotals);
        showLettersBox.setSelected(settings.showLetters);
        showEventVolumesBox.setSelected(settings.showEventVolumes);
        showIcebergsNumberBox.setSelected(settings.showIcebergsNumber);
        applyThresholdBox.setSelected(settings.applyThresholdToActive);
        autoThresholdBox.setSelected(settings.icebergsAutoThreshold);
        // The autoThresholdBox listener does not run on setSelected, so the recheck is done here
        // when automatic mode is stored as on.
        if (settings.icebergsAutoThreshold) {
            indicator.checkIcebergs(true);
        }
        // The same enabled states the auto-threshold listener sets, applied here because
        // setSelected above did not trigger it.
        thresholdSpinner.setEnabled(!settings.icebergsAutoThreshold);
        sdIntervalSpinner.setEnabled(settings.icebergsAutoThreshold);
        sdMultiplierSlider.setEnabled(settings.icebergsAutoThreshold);
        sdMultiplierLabel.setEnabled(settings.icebergsAutoThreshold);
        showHiddenIconsBox.setSelected(settings.icebergsShowHiddenIcons);
        hiddenTransparencySlider.setEnabled(showHiddenIconsBox.isSelected());
        hiddenTransparencyLabel.setEnabled(showHiddenIconsBox.isSelected());
        aggregateBox.setSelected(settings.aggregateEC);
        sdIntervalSpinner.setEnabled(settings.icebergsAutoThreshold);
        sdIntervalSpinner.setValue(settings.icebergsSdInterval);
        // The int cast truncates: 1.27 becomes 12. If that changes the slider, its listener writes
        // 1.2 back into settings.
        setSdMultiplier(settings.icebergsSdMultiplier);
        hiddenTransparencySlider.setValue(settings.icebergsHiddenTransparency);
        // Set from the settings value because the slider listener does not fire when the stored
        // value equals the current one.
        hiddenTransparencyLabel.setText(Integer.toString(settings.icebergsHiddenTransparency));
        notAggregatedBox.setSelected(settings.icebergsNotAggregated);
        // The enabled states follow the checkbox, mirroring its listener, which does not fire on
        // setSelected.
        priceAreaLabel.setEnabled(!notAggregatedBox.isSelected());
        priceAreaSlider.setEnabled(!notAggregatedBox.isSelected());
        timeAreaLabel.setEnabled(!notAggregatedBox.isSelected());
        timeAreaSlider.setEnabled(!notAggregatedBox.isSelected());
    }

    /**
     * Converts slider tenths to the multiplier value: 25 gives 2.5.
     */
    private double getSdMultiplier() {
        return sdMultiplierSlider.getValue() / 10D;
    }

    /**
     * Inverse of getSdMultiplier; fractions below a tenth are dropped by the cast.
     */
    private void setSdMultiplier(double value) {
        sdMultiplierSlider.setValue((int)(value * 10));
    }
}
