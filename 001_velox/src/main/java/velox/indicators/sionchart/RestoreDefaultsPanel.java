/*
 * Offers a button that resets the indicator settings to the defaults of a freshly built
 * SitIndicatorSettings. The notifier settings object is kept, but both of its channels are
 * switched off. The settings are then reapplied, and every settings panel is refreshed so its
 * controls show the reset values.
 */
package velox.indicators.sionchart;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import velox.indicators.sionchart.support.FieldCopier;

public class RestoreDefaultsPanel {
    JButton restoreButton = new JButton("Restore defaults");

    public RestoreDefaultsPanel(SitIndicator indicator) {
        restoreButton.addActionListener(e -> {

            // the telegram settings survive the reset, only their switches are turned off
            TelegramSettingsExtended telegramSettings = indicator.getSettings().telegramSettings;

            telegramSettings.setSecondaryEnabled(false);
            telegramSettings.setPrimaryEnabled(false);

            // The fresh object carries the defaults, and FieldCopier works between it and the
            // indicator's live settings object, which panel listeners already captured through
            // getSettings.
            SitIndicatorSettings newSettings = new SitIndicatorSettings();
            newSettings.telegramSettings = telegramSettings;
            FieldCopier.copyFields(newSettings, indicator.settings);
            indicator.onClose();

            indicator.applySettings();

            // Panel reloads are queued on the Swing event thread, so they run after this click
            // handler returns.
            SwingUtilities.invokeLater(() -> {
                indicator.icebergsSettings.loadSettings();
                indicator.stopsSettingsPanel.loadSettings();
                indicator.alertManager.icebergAlerts.updateControls(false);
                indicator.alertManager.stopAlerts.updateControls(true);
                indicator.aggregationLinesSettings.loadSettings();
                indicator.broadcastingPanel.loadSettings();
            });

        });
    }

    private void copySettings(SitIndicatorSettings other, SitIndicatorSettings existing) {
        FieldCopier.copyFields(existing, other);
    }

}
