// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.simplified;

import velox.api.layer1.Layer1ApiProvider;

public interface Api {
    Layer1ApiProvider getProvider();

    void sendUserMessage(Object message);

    <T> T getSettings(Class<? extends T> cls);

    void setSettings(Object settings);

    void addMarketByOrderDepthDataListeners(MarketByOrderDepthDataListener listener);

    void addTradeDataListeners(TradeDataListener listener);

    void addTimeListeners(TimeListener listener);

    void addDepthDataListeners(DepthDataListener listener);

    void addHistoricalModeListeners(HistoricalModeListener listener);
}
