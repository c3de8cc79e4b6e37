// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

public class Layer1ApiSoundAlertCancelMessage {
    public final Class<?> source;
    public final Layer1ApiSoundMessagesFilter filter;

    public Layer1ApiSoundAlertCancelMessage(Class<?> source, Layer1ApiSoundMessagesFilter filter) {
        this.source = source;
        this.filter = filter;
    }

    public interface Layer1ApiSoundMessagesFilter {
        boolean shouldCancelMessage(Layer1ApiSoundAlertMessage message);
    }
}
