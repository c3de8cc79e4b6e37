// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

public class Layer1ApiUserMessageNotification {
    public final String text;

    public Layer1ApiUserMessageNotification(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "Notification[" + text + "]";
    }
}
