// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.providers.helper;

import host.Host;
import velox.api.layer1.Layer1ApiProvider;

public class TargetedRequestHelper {
    public static SupportedFeatures getSupportedFeaturesForAlias(Layer1ApiProvider provider, String alias) {
        return new SupportedFeatures(((Host) provider).isMbo(alias));
    }

    public static class SupportedFeatures {
        public final boolean mbo;

        public SupportedFeatures(boolean mbo) {
            this.mbo = mbo;
        }
    }
}
