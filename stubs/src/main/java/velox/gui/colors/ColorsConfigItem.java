// Stand-in for the trading platform's API (only what the add-ons use).
package velox.gui.colors;

import java.awt.Color;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JPanel;

public class ColorsConfigItem extends JPanel {
    private final JButton button = new JButton(" ");
    private final Consumer<Color> onChange;
    private Color color;

    public ColorsConfigItem(Color current, Color defaultColor, Consumer<Color> onChange) {
        this.onChange = onChange;
        add(button);
        button.addActionListener(e -> {
            Color picked = JColorChooser.showDialog(this, "Color", color);
            if (picked != null) {
                setColor(picked, true);
            }
        });
        JButton reset = new JButton("Default");
        reset.addActionListener(e -> setColor(defaultColor, true));
        add(reset);
        setColor(current, false);
    }

    public void setColor(Color color, boolean notify) {
        this.color = color;
        button.setBackground(color);
        if (notify) {
            onChange.accept(color);
        }
    }
}
