/*
 * Builds a titled panel with one checkbox that turns events broadcasting on or off in the
 * indicator's settings. When the box is cleared, onClose runs before the flag is cleared and the
 * settings are applied. When the box is ticked, the flag is set and applied first, then onReady
 * runs. loadSettings copies the stored flag into the box.
 */
package velox.indicators.sionchart;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;

import velox.gui.StrategyPanel;

/**
 * Allows users to enable or disable events broadcasting.
 */
public class BroadcastingSettingsPanel extends StrategyPanel {

    JCheckBox enableBox = new JCheckBox("Enable");

    SitIndicator indicator;

    public BroadcastingSettingsPanel(SitIndicator indicator) {
        super("Events broadcasting", new GridBagLayout());
        this.indicator = indicator;
        SitIndicatorSettings settings = indicator.getSettings();

        // setSelected in loadSettings does not fire this action listener, so loading settings
        // never calls onClose or onReady.
        enableBox.addActionListener(e -> {
            if (!enableBox.isSelected()) {
                indicator.onClose();
            }
            settings.enableBroadcasting = enableBox.isSelected();
            indicator.applySettings();
            if (enableBox.isSelected()) {
                indicator.onReady();
            }
        });

        enableBox.setName("Stops&Icebergs On-Chart;" + "enableBroadcasting");

        loadSettings();

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(4, 2, 4, 2);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.LINE_START;
        add(enableBox, constraints);
    }

    public void loadSettings() {
        SitIndicatorSettings settings = indicator.getSettings();

        enableBox.setSelected(settings.enableBroadcasting);
    }
}
