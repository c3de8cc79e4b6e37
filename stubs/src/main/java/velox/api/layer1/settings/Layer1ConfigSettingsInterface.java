// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.settings;

import velox.api.layer1.messages.indicators.SettingsAccess;

public interface Layer1ConfigSettingsInterface {
    void acceptSettingsInterface(SettingsAccess settingsAccess);
}
