// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpacePainterAdapter extends ScreenSpacePainter {
    default void onHeatmapFullPixelsWidth(int pixels) {
    }

    default void onHeatmapPixelsHeight(int pixels) {
    }

    default void onHeatmapPriceHeight(long value) {
    }

    default void onHeatmapTimeLeft(long value) {
    }

    default void onHeatmapActiveTimeWidth(long value) {
    }

    default void onHeatmapFullTimeWidth(long value) {
    }

    default void onRightOfTimelineWidth(int pixels) {
    }

    default void onMoveEnd() {
    }
}
