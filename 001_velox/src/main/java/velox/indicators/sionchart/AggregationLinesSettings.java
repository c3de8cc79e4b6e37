/*
 * Builds the on/off switch and color picker for chart aggregation lines, writing each change
 * straight into the indicator's shared settings object and then calling applySettings so the chart
 * picks it up. The constructor attaches the listeners first and only then copies stored values
 * into the controls, and loadSettings can be called again later to resync after the settings
 * change elsewhere. createPanel assembles a collapsible block whose header holds the switch and
 * whose hidden body holds the color picker.
 */
package velox.indicators.sionchart;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import velox.gui.StrategyPanel;
import velox.gui.colors.ColorsConfigItem;
import velox.indicators.sionchart.support.TooltipPanel;

public class AggregationLinesSettings {
    private final SitIndicator indicator;
    JCheckBox showAggregationLinesCheck = new JCheckBox("Show aggregation lines");
    ColorsConfigItem lineColorConfig;

    public AggregationLinesSettings(SitIndicator indicator) {
        this.indicator = indicator;
        buildControls();
        // loadSettings needs lineColorConfig, which only exists once buildControls has run, so
        // this order must stay.
        loadSettings();
    }

    private void buildControls() {
        SitIndicatorSettings s = indicator.getSettings();
        // setSelected in loadSettings fires no action event, so this listener runs only on user
        // clicks.
        showAggregationLinesCheck.addActionListener(e -> {
            s.showAggregationLines = showAggregationLinesCheck.isSelected();
            indicator.applySettings();
        });
        showAggregationLinesCheck.setName("Stops&Icebergs On-Chart;showAggregationLine");

        // The picker starts from the stored color, also receives the class default color, and its
        // callback stores the picked color and reapplies the settings.
        lineColorConfig = new ColorsConfigItem(
                s.aggregationLineColor,
                SitIndicatorSettings.AGGREGATION_LINE_DEFAULT_COLOR,
                colorCode -> {
                    s.aggregationLineColor = colorCode;
                    indicator.applySettings();
                }
        );
        lineColorConfig.setName("Stops&Icebergs On-Chart;aggregationLineColorConfig");

    }

    public void loadSettings() {
        SitIndicatorSettings s = indicator.getSettings();

        showAggregationLinesCheck.setSelected(s.showAggregationLines);
        lineColorConfig.setColor(s.aggregationLineColor, true);
    }


    public StrategyPanel createPanel() {
        JPanel settingsPanel = new JPanel();
        settingsPanel.setLayout(new java.awt.GridBagLayout());
        // The body starts collapsed, and only the header button reveals it.
        settingsPanel.setVisible(false);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(5, 5, 5, 5);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.gridx = 0;
            gbc.gridy = 0;
            settingsPanel.add(new JLabel("Line color"), gbc);
            gbc.gridx++;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            settingsPanel.add(lineColorConfig, gbc);
        }

        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new java.awt.GridBagLayout());
        JButton settingsButton = new JButton();
        settingsButton.setIcon(SitIndicator.showIcon);
        settingsButton.setPreferredSize(new java.awt.Dimension(22, 22));
        // toggles the visibility of the settings panel
        settingsButton.addActionListener(e -> {
            // Flips visibility and swaps the icon to match: hideIcon while the body is open,
            // showIcon while it is closed.
            boolean settingsFlag = !settingsPanel.isVisible();
            settingsPanel.setVisible(settingsFlag);
            if (settingsFlag) {
                settingsButton.setIcon(SitIndicator.hideIcon);
            } else {
                settingsButton.setIcon(SitIndicator.showIcon);
            }
        });

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 2, 4, 2);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 0;
        gbc.gridx = 0;
        gbc.gridy = 0;

        headerPanel.add(settingsButton, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // The check box sits in the header, so it stays reachable while the color body is
        // collapsed.
        headerPanel.add(new TooltipPanel(showAggregationLinesCheck, "Show marks on the chart where data aggregation was applied"), gbc);

        StrategyPanel strategyPanel = new StrategyPanel("Aggregation lines settings");
        strategyPanel.setLayout(new javax.swing.BoxLayout(strategyPanel, javax.swing.BoxLayout.Y_AXIS));
        strategyPanel.add(headerPanel);
        strategyPanel.add(settingsPanel);

        return strategyPanel;
    }
}
