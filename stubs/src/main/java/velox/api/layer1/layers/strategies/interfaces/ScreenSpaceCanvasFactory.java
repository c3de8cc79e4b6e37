// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpaceCanvasFactory {
    ScreenSpaceCanvas createCanvas(ScreenSpaceCanvasType type);

    enum ScreenSpaceCanvasType {
        HEATMAP, RIGHT_OF_TIMELINE
    }
}
