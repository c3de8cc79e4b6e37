// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.data;

public class InstrumentInfo {
    public final String symbol;
    public final String exchange;
    public final String type;
    public final double pips;
    public final double sizeMultiplier;

    public InstrumentInfo(String symbol, String exchange, String type, double pips, double sizeMultiplier) {
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
        this.pips = pips;
        this.sizeMultiplier = sizeMultiplier;
    }
}
