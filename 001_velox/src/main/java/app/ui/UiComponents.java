/*
 * Builds Swing rows and appends them to a caller's panel: a masked password field with a show
 * toggle, a link label that copies its value beside an Open button, and rows of components aligned
 * by glue. Copy and open can take their value from a future, falling back to the fixed value. A
 * successful copy is announced by a toast, a small window that slides to the right of a component
 * on a Swing timer and then hides. Dialogs and toasts are posted to the event dispatch thread.
 */
package app.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import velox.api.layer1.common.Log;

public final class UiComponents {
	
	
	public enum Alignment {START, END, CENTER}
	
	
	private static final int padding = 10;
	/**
	 * An echo char of zero makes JPasswordField show the typed text.
	 */
	private static final char showEchoChar = '\0';
	private static final char maskChar = '*';
	private static final String showLabel = "Show";
	private static final String htmlTemplate = "<html><body style=\"text-align: justify;  text-justify: inter-word;\">%s</body></html>";
	private static final String copiedFormat = "Copied: %s";
	private static final String openLabel = "Open";
	/**
	 * The toast moves 30 pixels over 20 ticks of 16 ms, about 320 ms in all, then hides.
	 */
	private static final int slideDistance = 30;
	private static final int timerDelayMs = 16;
	private static final int slideSteps = 20;
	
	private static final String copyErrorMessage = "Couldn't copy to clipboard";
	private static final String openErrorMessage = "Couldn't open browser";
	
	
	// Eased offset in [0, ceiling] for a progress value clamped to [0, 1]
	private static double smoothStep(double ceiling, double progress) {
		double base = Math.max(0, ceiling);
		double t = Math.min(1, Math.max(0, progress));
        // Smoothstep t*t*(3 - 2t) runs from 0 to base over the whole slide; for ceiling 30,
        // t = 0.5 gives 15.
        return Math.min(ceiling, Math.max(0, base * t * t * (3 - 2 * t)));
	}
	
	
	public static void addPasswordField(JPanel panel, String title, String value, Consumer<String> onChange) {
		Validate.notNull(panel);
		Validate.notEmpty(title);
		Validate.notNull(onChange);
		JPasswordField passwordField = new JPasswordField();
		passwordField.setEchoChar(maskChar);
		passwordField.setText(StringUtils.defaultString(value));
		// Added after setText, so the starting value never reaches onChange; each later insert or
		// removal reports the full text.
		passwordField.getDocument().addDocumentListener(new DocumentListener() {
			
			@Override public void insertUpdate(DocumentEvent event) { notifyChanged(); }
			@Override public void removeUpdate(DocumentEvent event) { notifyChanged(); }
			@Override public void changedUpdate(DocumentEvent event) { notifyChanged(); }
			
			private void notifyChanged() {
				onChange.accept(new String(passwordField.getPassword()));
			}
			
		});
		JCheckBox showCheckBox = new JCheckBox(showLabel);
		showCheckBox.addChangeListener(e -> passwordField.setEchoChar(showCheckBox.isSelected() ? showEchoChar : maskChar));
		JPanel row = new JPanel();
		// The title sits on an empty border, which gives padding without drawing a line.
		row.setBorder(new TitledBorder(new EmptyBorder(padding, padding, padding, padding), title));
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.add(passwordField);
		row.add(Box.createHorizontalStrut(padding));
		row.add(showCheckBox);
		panel.add(row);
	}
	
	public static void addCopyableLink(JPanel panel, String text, String value) {
		// A supplier that returns null makes clicks use the fixed value directly.
		addCopyableLink(panel, text, value, () -> null);
	}
	
	
	public static void addCopyableLink(JPanel panel, String text, String value, Supplier<CompletableFuture<String>> supplier) {
		Validate.notNull(panel);
		Validate.notEmpty(text);
		Validate.notEmpty(value);
		Validate.notNull(supplier);
		JLabel messageLabel = new JLabel(String.format(htmlTemplate, text));
		JLabel valueLabel = new JLabel(value);
		// Also covers a failed future, whose result reaches whenComplete as null, so the fixed
		// value is used.
		UnaryOperator<String> orDefault = fetched -> StringUtils.defaultString(fetched, value);
		valueLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		Font font = valueLabel.getFont();
		Map<TextAttribute, Object> map = new HashMap<>( font.getAttributes() );
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		valueLabel.setFont( font.deriveFont(map) );
		// Created before the label is added to any window, so the ancestor lookup for the toast
		// window yields null.
		Consumer<String> copiedNotifier = createToast(valueLabel);
		valueLabel.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent event) {
				CompletableFuture<String> future = supplier.get();
				if (future == null) {
					copy(value);
				} else {
					// whenComplete may run on the thread that completes the future; createToast
					// moves the toast itself onto the event thread.
					future.whenComplete((fetched, e) -> copy(orDefault.apply(fetched)));
				}
			}
			private void copy(String value) {
				// The toast appears only when the copy succeeded; failures are only logged.
				if ( DesktopActions.copyToClipboard(value, e -> Log.warn(copyErrorMessage, e)) ) {
					copiedNotifier.accept(String.format(copiedFormat, value));
				}
			}
		});
		JButton openButton = new JButton(openLabel);
		Consumer<String> opener = url -> {
			// URI.create throws IllegalArgumentException for a malformed value, which is logged
			// like openBrowser's own errors.
			try {
				DesktopActions.openBrowser( URI.create(url), e -> Log.warn(openErrorMessage, e) );
			} catch (IllegalArgumentException e) {
				Log.warn(openErrorMessage, e);
			}
		};
		openButton.addActionListener(event -> {
			CompletableFuture<String> future = supplier.get();
			if (future == null) {
				opener.accept(value);
			} else {
				// As with copying, a null or failed result opens the fixed value.
				future.whenComplete((fetched, e) -> opener.accept( orDefault.apply(fetched) ));
			}
		});
		JPanel row = new JPanel();
		row.setBorder(new EmptyBorder(padding, padding, padding, padding));
		row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		row.add(messageLabel);
		row.add(Box.createVerticalStrut(padding));
		row.add(valueLabel);
		row.add(Box.createVerticalStrut(padding));
		row.add(openButton);
		panel.add(row);
	}
	
	
	// Returns a consumer that shows a short sliding popup next to the component
	public static Consumer<String> createToast(JComponent component) {
		Validate.notNull(component);
		JWindow  window = new JWindow( SwingUtilities.getWindowAncestor(component) );
		JLabel messageLabel = new JLabel();
		window.add(messageLabel);
		// Counts timer ticks since the last show; it drives both the slide offset and the moment
		// the window hides.
		AtomicInteger counter = new AtomicInteger();
		Runnable positioner = () -> {
			Point locationOnScreen = component.getLocationOnScreen();
			// At counter 5, progress 0.25 eases to 4.6875, which truncates to 4 pixels right of
			// the component.
			int offset = (int)smoothStep( slideDistance, counter.get() * 1f / slideSteps );
			window.setLocation(locationOnScreen.x + component.getWidth() + offset, locationOnScreen.y);
		};
		Timer timer = new Timer(timerDelayMs, e -> {
			// Ticks 1 to 19 move the window; the 20th stops the timer and hides it.
			if ( counter.incrementAndGet() < slideSteps ) {
				positioner.run();
			} else {
				((Timer)e.getSource()).stop();
				window.setVisible(false);
			}	
		});
		// Each call sets the text and shows the window on the event dispatch thread, so callers
		// may use it from any thread.
		return s -> SwingUtilities.invokeLater(() -> {
			messageLabel.setText( StringUtils.defaultString(s) );
			window.pack();
			// Resetting the counter makes a new message restart the slide from the component edge.
			counter.set(0);
			positioner.run();
			window.setVisible(true);
			timer.start();
		});
	}
	
	
	public static void addRow(JPanel panel, List<JComponent> list, Alignment alignment) {
		Validate.notNull(panel);
		Validate.notNull(list);
		Validate.notNull(alignment);
		JPanel row = new JPanel();
		row.setBorder(new EmptyBorder(padding, padding, padding, padding));
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		// START puts glue only after the items so they pack left, END only before them so they
		// pack right, and CENTER on both sides.
		if (alignment != Alignment.START) row.add(Box.createHorizontalGlue());
		for (JComponent c : list) {
			Validate.notNull(c);
			// Struts on both sides of each item leave 20 pixels between neighbours and 10 at the
			// ends.
			row.add(Box.createHorizontalStrut(padding));
			row.add(c);
			row.add(Box.createHorizontalStrut(padding));
		}
		if (alignment != Alignment.END) row.add(Box.createHorizontalGlue());
		panel.add(row);
	}
	
	
	public static void showMessage(JComponent component, String title, String message) {
		Validate.notNull(component);
		// Nothing is shown when both title and message are null or empty.
		if ( StringUtils.isNotEmpty(title) || StringUtils.isNotEmpty(message) ) {
			SwingUtilities.invokeLater( () -> {
				JOptionPane.showMessageDialog(component, message, title, JOptionPane.INFORMATION_MESSAGE);
			});
		}
	}
	
	
	private UiComponents() {
		throw new InstantiationError();
	}
	
	
}
