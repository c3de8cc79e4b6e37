// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpacePainter {
    void onHeatmapFullPixelsWidth(int pixels);

    void onHeatmapPixelsHeight(int pixels);

    void onHeatmapPriceHeight(long value);

    void onHeatmapTimeLeft(long value);

    void onHeatmapActiveTimeWidth(long value);

    void onHeatmapFullTimeWidth(long value);

    void onRightOfTimelineWidth(int pixels);

    void onMoveEnd();

    default void dispose() {
    }
}
