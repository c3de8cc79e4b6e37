/*
 * A button that shows its fixed info text in a popup menu each time it is clicked.
 */
package velox.indicators.absorption;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import velox.gui.colors.Colors;
import velox.indicators.sionchart.support.PopupTextPanel;

/**
 * Button displays a small info panel when clicked
 *
 */
public class InfoButton extends JButton {
    private static final long serialVersionUID = -2907020560411596119L;
    private final String infoText;

    public InfoButton(String buttonText, String infoText) {
        super(buttonText);
        this.infoText = infoText;
        addActionListener(this::showMenu);
    }

    private void showMenu(ActionEvent e) {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(Colors.TRANSPARENT);
        menu.add(new PopupTextPanel(infoText), 0);
        // A new menu is built for each click, and a y offset equal to the button height puts the
        // menu's top edge at the button's bottom edge.
        menu.show(this, 0, this.getHeight());
    }

}
