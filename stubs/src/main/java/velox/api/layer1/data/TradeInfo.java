// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.data;

public class TradeInfo {
    public final boolean isBidAggressor;
    public final String aggressorOrderId;
    public final String passiveOrderId;

    public TradeInfo(boolean isBidAggressor, String aggressorOrderId, String passiveOrderId) {
        this.isBidAggressor = isBidAggressor;
        this.aggressorOrderId = aggressorOrderId;
        this.passiveOrderId = passiveOrderId;
    }
}
