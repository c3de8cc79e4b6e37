// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.simplified;

public interface DepthDataListener {
    void onDepth(boolean isBid, int price, int size);
}
