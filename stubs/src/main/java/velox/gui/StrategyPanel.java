// Stand-in for the trading platform's API (only what the add-ons use).
package velox.gui;

import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class StrategyPanel extends JPanel {
    public StrategyPanel(String title) {
        this(title, new FlowLayout());
    }

    public StrategyPanel(String title, LayoutManager layout) {
        super(layout);
        if (title != null) {
            setBorder(BorderFactory.createTitledBorder(title));
        }
    }
}
