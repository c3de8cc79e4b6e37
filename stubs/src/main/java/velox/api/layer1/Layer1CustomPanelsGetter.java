// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1;

import velox.gui.StrategyPanel;

public interface Layer1CustomPanelsGetter {
    StrategyPanel[] getCustomGuiFor(String alias, String indicatorName);
}
