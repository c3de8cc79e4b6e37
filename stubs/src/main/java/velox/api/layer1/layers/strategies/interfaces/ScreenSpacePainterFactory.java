// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

public interface ScreenSpacePainterFactory {
    ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorAlias, ScreenSpaceCanvasFactory canvasFactory);
}
