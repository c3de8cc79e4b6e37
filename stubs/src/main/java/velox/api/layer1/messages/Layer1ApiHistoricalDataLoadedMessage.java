// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

public class Layer1ApiHistoricalDataLoadedMessage {
    public final String alias;

    public Layer1ApiHistoricalDataLoadedMessage(String alias) {
        this.alias = alias;
    }
}
