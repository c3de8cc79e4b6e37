// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1;

import velox.api.layer1.data.TradeInfo;

public interface Layer1ApiDataAdapter {
    default void onTrade(String alias, double price, int size, TradeInfo tradeInfo) {
    }
}
