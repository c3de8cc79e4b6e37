// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.simplified;

public interface HistoricalModeListener {
    void onRealtimeStart();
}
