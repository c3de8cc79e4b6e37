// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.MarketMode;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.layers.strategies.interfaces.CustomGeneratedEventAliased;

public interface StrategyUpdateGenerator {
    void setGeneratedEventsConsumer(Consumer<CustomGeneratedEventAliased> consumer);

    Consumer<CustomGeneratedEventAliased> getGeneratedEventsConsumer();

    void onStatus(StatusInfo statusInfo);

    void onOrderUpdated(OrderInfoUpdate orderInfoUpdate);

    void onOrderExecuted(ExecutionInfo executionInfo);

    void onBalance(BalanceInfo balanceInfo);

    void onTrade(String alias, double price, int size, TradeInfo tradeInfo);

    void onMarketMode(String alias, MarketMode marketMode);

    void onDepth(String alias, boolean isBid, int price, int size);

    void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo);

    void onInstrumentRemoved(String alias);

    void onInstrumentNotFound(String symbol, String exchange, String type);

    void onInstrumentAlreadySubscribed(String symbol, String exchange, String type);

    void onUserMessage(Object data);

    void setTime(long time);
}
