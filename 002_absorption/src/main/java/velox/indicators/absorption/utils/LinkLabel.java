/*
 * A label showing HTML text with its middle part styled as a white anchor under a hand cursor. Any
 * click on the label opens the given url in the system browser, or through xdg-open when browsing
 * is not supported.
 */
package velox.indicators.absorption.utils;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * Used to display a link-like Html label with underscore under text and when
 * clicked goes to the given url.
 *
 */
public class LinkLabel extends JLabel {
    public LinkLabel(String preText, String labelText, String trailText, final String url) {
        setText("<html>" + preText + "<font color=#FFFFFF><a href=\"\">" + labelText + "</a></font>" + trailText
                + "</html>");

        setCursor(new Cursor(Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // URI syntax and IO errors from either path are caught and ignored, so a click can
                // end with nothing opened.
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(new URI(url));
                    } else {
                        Runtime runtime = Runtime.getRuntime();
                        // Runs xdg-open as an external process with the url appended.
                        runtime.exec("xdg-open " + url);
                    }
                } catch (URISyntaxException | IOException e1) {
                    // no error handling...
                }
            }

        });
    }

    public LinkLabel(String labelText, final String url) {
        this("", labelText, "", url);
    }

    public LinkLabel(String preText, String labelText, String url) {
        this(preText, labelText, "", url);
    }

}
