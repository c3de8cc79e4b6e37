// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.common;

import host.Host;
import velox.api.layer1.Layer1ApiProvider;

public class ListenableHelper {
    public static void addListeners(Layer1ApiProvider provider, Object listener) {
        ((Host) provider).addListeners(listener);
    }
}
