// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.utils;

import java.nio.charset.StandardCharsets;

public class SoundSynthHelper {
    public static byte[] synthesize(String text) {
        // Returns the text's UTF-8 bytes, not synthesized speech audio as the platform does.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
