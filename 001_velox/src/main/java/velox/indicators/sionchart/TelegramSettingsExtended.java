/*
 * Adds two separate notification switches on top of NotifierSettings and keeps the inherited
 * enabled flag equal to their OR, so notifications stay on while either switch is on.
 */
package velox.indicators.sionchart;

import app.telegram.NotifierSettings;

public class TelegramSettingsExtended extends NotifierSettings {
    private boolean secondaryEnabled = false;
    private boolean primaryEnabled = false;

    public TelegramSettingsExtended() {
    }

    public boolean getPrimaryEnabled() {
        return primaryEnabled;
    }

    public void setPrimaryEnabled(boolean primaryEnabled) {
        this.primaryEnabled = primaryEnabled;
        // Turning primary off while secondary is still on leaves enabled true.
        setEnabled(secondaryEnabled || primaryEnabled);
    }

    public boolean getSecondaryEnabled() {
        return secondaryEnabled;
    }

    public void setSecondaryEnabled(boolean secondaryEnabled) {
        this.secondaryEnabled = secondaryEnabled;
        setEnabled(secondaryEnabled || primaryEnabled);
    }
}
