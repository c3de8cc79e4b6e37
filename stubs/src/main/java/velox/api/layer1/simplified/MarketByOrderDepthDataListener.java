// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.simplified;

public interface MarketByOrderDepthDataListener {
    void send(String orderId, boolean isBid, int price, int size);

    void replace(String orderId, int price, int size);

    void cancel(String orderId);
}
