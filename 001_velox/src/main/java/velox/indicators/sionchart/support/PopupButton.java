/*
 * Button that, on every click, opens a new popup directly below its lower-left corner, with a
 * transparent background, holding a PopupTextPanel with the given text.
 */
package velox.indicators.sionchart.support;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

import velox.gui.colors.Colors;

public class PopupButton extends JButton {
    private static final long serialVersionUID = -2907020560411596119L;

    private final String popupText;
    
    public PopupButton(String text, String popupText) {
    	super(text);
    	this.popupText = popupText;
    	this.addActionListener(this::showPopup);
		
	}
    
    private void showPopup(ActionEvent e){
    	JPopupMenu newPopup = new JPopupMenu();
    	newPopup.setBackground(Colors.TRANSPARENT);
		newPopup.add(new PopupTextPanel(popupText), 0);
		newPopup.show(this, 0,this.getHeight());	
	}
}
