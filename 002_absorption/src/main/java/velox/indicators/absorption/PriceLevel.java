/*
 * Holds one aggregated level: a price, a timestamp, a total size and a side, plus the icon drawn
 * for it. Trades or other levels are folded in by size-weighted averaging of price and time.
 * setIcon derives iconSpan, the time width of the icon, through the painter's timeForPixels.
 */
package velox.indicators.absorption;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvas;
import velox.indicators.absorption.utils.Utils;

public class PriceLevel {
    public long timestamp;
    public double price;
    public int size;
    public boolean isBid;
    public long iconSpan;
    public ScreenSpaceCanvas.CanvasIcon canvasIcon;
    private ScreenSpaceCanvas.CanvasIcon icon;
    private final AbsorptionHeatmapPainter timeScale;

    public PriceLevel(long timestamp, double price, int size, boolean isBid, AbsorptionHeatmapPainter timeScale) {
        super();
        this.timestamp = timestamp;
        this.price = price;
        this.size = size;
        this.isBid = isBid;
        this.timeScale = timeScale;
    }

    public void mergeTrade(TradeEvent trade) {
        if (trade.size != 0) {
            // Size-weighted mean price: a level of size 2 at 100.0 plus a trade of 3 at 101.0
            // gives (200 + 303) / 5 = 100.6.
            price = (price * size + trade.price * trade.size) / (size + trade.size);
            long offset = 0;
            long diff = trade.time - timestamp;
            try {
                // Shifts the timestamp toward the trade time by the trade's share of the new
                // total; diff 100 with sizes 2 and 3 gives 300 / 5 = 60. On overflow the offset
                // stays 0, so the timestamp is left unchanged.
                offset = Math.multiplyExact(diff, trade.size) / (size + trade.size);
            } catch (ArithmeticException e) {
                Utils.log("Arithmetic overflow while calculating weighted average for Absorption indicator");
            }
            timestamp += offset;
            size += trade.size;
        }
    }

    public void mergeLevel(PriceLevel level) {
        price = (price * size + level.price * level.size) / (size + level.size);
        long offset = 0;
        long diff = level.timestamp - timestamp;
        try {
            offset = Math.multiplyExact(diff, level.size) / (size + level.size);
        } catch (ArithmeticException e) {
            Utils.log("Arithmetic overflow while calculating weighted average for Icebergs on chart");
        }
        timestamp += offset;
        size += level.size;
    }

    public ScreenSpaceCanvas.CanvasIcon getIcon() {
        return icon;
    }

    public void setIcon(ScreenSpaceCanvas.CanvasIcon icon) {
        this.icon = icon;
        if (icon != null) {
            iconSpan = timeScale.timeForPixels(icon.getImage().getReadOnlyImage().getWidth());
        } else {
            iconSpan = 0;

        }
    }


}
