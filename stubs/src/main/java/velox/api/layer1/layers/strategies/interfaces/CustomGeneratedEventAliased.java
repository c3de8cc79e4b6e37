// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

public class CustomGeneratedEventAliased {
    public final CustomGeneratedEvent event;
    public final String alias;

    public CustomGeneratedEventAliased(CustomGeneratedEvent event, String alias) {
        this.event = event;
        this.alias = alias;
    }
}
