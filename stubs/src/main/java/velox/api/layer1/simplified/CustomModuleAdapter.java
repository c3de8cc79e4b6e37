// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.simplified;

import velox.api.layer1.data.InstrumentInfo;

public interface CustomModuleAdapter {
    void initialize(String alias, InstrumentInfo info, Api api, InitialState initialState);

    void stop();
}
