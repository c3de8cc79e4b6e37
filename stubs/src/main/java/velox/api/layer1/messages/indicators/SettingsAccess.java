// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

public interface SettingsAccess {
    <T> T getSettings(String alias, String indicatorName, Class<? extends T> cls);

    void setSettings(String alias, String indicatorName, Object settings, Class<?> cls);
}
