// Stand-in for the trading platform's API (only what the add-ons use).
package velox.gui.colors;

import java.awt.Color;

public class Colors {
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);
}
