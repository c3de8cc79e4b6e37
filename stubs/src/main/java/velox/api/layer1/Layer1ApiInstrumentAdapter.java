// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1;

import velox.api.layer1.data.InstrumentInfo;

public interface Layer1ApiInstrumentAdapter {
    default void onInstrumentAdded(String alias, InstrumentInfo info) {
    }

    default void onInstrumentRemoved(String alias) {
    }
}
