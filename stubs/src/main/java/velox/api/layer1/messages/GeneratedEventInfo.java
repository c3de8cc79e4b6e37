// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

public class GeneratedEventInfo {
    public final Class<?> eventClass;

    public GeneratedEventInfo(Class<?> eventClass) {
        this.eventClass = eventClass;
    }
}
