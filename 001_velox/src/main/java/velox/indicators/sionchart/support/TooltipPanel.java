package velox.indicators.sionchart.support;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

/**
 * Shows a component next to an information icon that carries the tooltip text.
 */
public class TooltipPanel extends JPanel {

	public TooltipPanel(JComponent component, String tooltipText) {
		BufferedImage icoImg;
		try {
			// If the icon resource is missing, getResource gives null and ImageIO.read throws
			// IllegalArgumentException. The panel is then left empty, without the component.
			// ImageIO.read closes the stream it opens from the URL.
			icoImg = ImageIO.read(getClass().getResource("/resources/icons/Information.png"));
		} catch (IOException e) {
			throw new RuntimeException("Error on icon file load: ", e);
		} catch (IllegalArgumentException e) {
			return;
		}
		ImageIcon icon = new ImageIcon(icoImg);
		JLabel label = new JLabel(icon);
		label.setToolTipText(tooltipText);

		// Plain JPanel and JSpinner instances are not given the tooltip themselves; only the icon
		// has it.
		if (component.getClass() != JPanel.class && component.getClass() != JSpinner.class) {
			component.setToolTipText(tooltipText);
		}

		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		add(component, c);
		c.weightx = 0.0;
		// gridy is RELATIVE (-1) by default, so the increment makes it 0, and the icon sits next
		// to the component.
		c.gridy++;
		add(label, c);
	}

}
