/*
 * Static helpers that hand text to the system clipboard and URIs to the default browser through
 * AWT, passing any thrown exception to a caller-supplied consumer instead of letting it propagate.
 */
package app.ui;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.net.URI;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class DesktopActions {
	
	
	public static boolean copyToClipboard(String text, Consumer<Exception> onError) {
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard clipboard = toolkit.getSystemClipboard();
			// A missing clipboard returns false without calling onError.
			if (clipboard == null) return false;
			StringSelection selection = new StringSelection(StringUtils.defaultString(text));
			clipboard.setContents(selection, null);
		} catch (Exception e) {
			onError.accept(e);
			return false;
		}
		return true;
	}
	
	
	public static void openBrowser(URI uri, Consumer<Exception> onError) {
		Validate.notNull(uri);
		Validate.notNull(onError);
		try {
			Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
			// Where browsing is unsupported, the call does nothing and onError is not called.
			if ( (desktop != null) && desktop.isSupported(Desktop.Action.BROWSE) ) {
				desktop.browse(uri);
			}
		} catch (Exception e) {
			onError.accept(e);
		}
	}
	
	
	private DesktopActions() {
		throw new InstantiationError();
	}
	
	
}
