// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

import java.util.Set;

public interface StrategyUpdateGeneratorFilter extends StrategyUpdateGenerator {
    Set<StrategyUpdateGeneratorEventType> getGeneratorUpdateTypes();

    Set<String> getGeneratorAliases();

    enum StrategyUpdateGeneratorEventType {
        TRADES, INSTRUMENTS
    }
}
