package velox.indicators.sionchart.support;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Content of the PopupButton and InfoButton popups: shows the given (HTML) text.
 */
public class PopupTextPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public PopupTextPanel(String text) {
        super(new BorderLayout());
        // A 5-pixel empty margin keeps the text off the popup's edges; JLabel renders text
        // starting with <html> as HTML.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        add(new JLabel(text), BorderLayout.CENTER);
    }
}
