/*
 * Label that shows HTML text with a white link section; a click anywhere on it opens the given
 * URL.
 */
package velox.indicators.sionchart.support;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class LinkLabel extends JLabel {
	public LinkLabel(String beforeText, String text, String afterText, String url) {
		super();
		this.setText("<html>" + beforeText + "<font color=" + "#FFFFFF" + "><a href=\"\">" + text +
				"</a></font>" + afterText + "</html>");
		this.setCursor(new Cursor(Cursor.HAND_CURSOR));
		this.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try {
					// Uses the desktop browser when browsing is supported and otherwise runs
					// xdg-open with the URL; a malformed URL or a failed launch leaves the click
					// with no effect.
					if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						Desktop.getDesktop().browse(new URI(url));
					} else {
						Runtime.getRuntime().exec("xdg-open " + url);
					}
				} catch (URISyntaxException | IOException ex) {}
			}
		});
	}

    /**
     * Link text only, with nothing before or after it.
     */
    public LinkLabel(String text, String url) {
        this("", text, "", url);
    }

	public LinkLabel(String beforeText, String text, String url) {
		this(beforeText, text, "", url);
	}
}
