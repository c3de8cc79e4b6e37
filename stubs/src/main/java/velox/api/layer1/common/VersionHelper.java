// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.common;

public class VersionHelper {
    public static String getBookmapVersion() {
        // Fixed here; the platform reports its running version.
        return "7.6.0.1";
    }
}
