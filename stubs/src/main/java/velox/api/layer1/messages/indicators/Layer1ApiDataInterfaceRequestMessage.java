// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

import java.util.function.Consumer;

public class Layer1ApiDataInterfaceRequestMessage {
    public final Consumer<DataStructureInterface> callback;

    public Layer1ApiDataInterfaceRequestMessage(Consumer<DataStructureInterface> callback) {
        this.callback = callback;
    }
}
