package velox.indicators.absorption.utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Diverse image manipulation methods
 */
public class ImageUtils {

    public static BufferedImage scaleImage(BufferedImage img, int width, int height) {
        // getScaledInstance may load lazily; drawing onto a new ARGB image forces the scaled
        // pixels and keeps transparency.
        Image scaledImage = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(scaledImage, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * Tint image with given color
     */
    public static BufferedImage tintImage(BufferedImage image, Color color) {
        int x, y;
        int w = image.getWidth(), h = image.getHeight();

        // The copy uses the source's image type, so for a type without alpha the alpha test above
        // sees opaque pixels. TYPE_CUSTOM (0) cannot be constructed, so such images get ARGB.
        BufferedImage maskedImage = new BufferedImage(w, h, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
        for (y = 0; y < h; ++y) {
            for (x = 0; x < w; ++x) {
                // The true flag keeps the alpha byte, which the check below depends on.
                Color pixel = new Color(image.getRGB(x, y), true);
                // Fully transparent pixels are copied unchanged so the tint only affects the
                // visible shape.
                if (pixel.getAlpha() != 0) {
                    maskedImage.setRGB(x, y, addColors(pixel, color).getRGB());
                } else {
                    maskedImage.setRGB(x, y, pixel.getRGB());
                }
            }
        }
        return maskedImage;
    }

    /**
     * Add colors value by value. High cap at 255 value for each of r,g,b.
     */
    public static Color addColors(Color c1, Color c2) {
        int r, g, b;
        r = c1.getRed() + c2.getRed();
        if (r > 255) {
            r = 255;
        }
        g = c1.getGreen() + c2.getGreen();
        if (g > 255) {
            g = 255;
        }
        b = c1.getBlue() + c2.getBlue();
        if (b > 255) {
            b = 255;
        }
        // The result takes the alpha of c2, the tint color, not of the original pixel, so tinting
        // also sets the pixel's opacity.
        return new Color(r, g, b, c2.getAlpha());
    }
}
