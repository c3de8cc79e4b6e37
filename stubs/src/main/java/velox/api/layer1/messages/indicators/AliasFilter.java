// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

public interface AliasFilter {
    boolean isDisplayedForAlias(String alias);
}
