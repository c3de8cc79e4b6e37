// Stand-in for the trading platform's API (only what the add-ons use).
package velox.gui.utils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

public class GuiUtils {
    public static void setPanelEnabled(JPanel panel, boolean enabled) {
        setEnabled(panel, enabled);
    }

    private static void setEnabled(Component component, boolean enabled) {
        component.setEnabled(enabled);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setEnabled(child, enabled);
            }
        }
    }
}
