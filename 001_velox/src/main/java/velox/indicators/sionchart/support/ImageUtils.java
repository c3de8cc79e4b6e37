/*
 * Image helpers for icons: smooth rescaling into an ARGB buffer, and tinting by adding a colour to
 * each visible pixel.
 */
package velox.indicators.sionchart.support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageUtils {
    /**
     * Draws a smoothly scaled copy into a new ARGB image of exactly width by height.
     */
    public static BufferedImage scaleImage(BufferedImage img, int width, int height) {
        java.awt.Image scaledImage = img.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
        BufferedImage imageBuffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = imageBuffer.createGraphics();
        g.drawImage(scaledImage, 0, 0, null);
        g.dispose();
        return imageBuffer;
    }

    /**
     * Builds a tinted copy pixel by pixel; fully transparent pixels are copied unchanged and all
     * others go through addColors.
     */
    public static BufferedImage tintImage(BufferedImage img, Color color) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The result uses the source image type; TYPE_CUSTOM images, whose type is 0, get ARGB
        // instead, as that type cannot be constructed.
        BufferedImage tinted = new BufferedImage(w, h, img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType());
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                Color pixel = new Color(img.getRGB(x, y), true);
                // apply tint to pixels != transparent value
                if (pixel.getAlpha() != 0) {
                    Color tintedColor = addColors(pixel, color);
                    tinted.setRGB(x, y, tintedColor.getRGB());
                } else {
                    tinted.setRGB(x, y, pixel.getRGB());
                }
            }
        }
        return tinted;
    }

    /**
     * Adds the RGB components, clamping each at 255, and takes the alpha from c2 alone. Example:
     * (200, 100, 50, 255) plus (100, 0, 0, 128) gives (255, 100, 50, 128), so a tinted pixel takes
     * on the tint's opacity.
     */
    public static Color addColors(Color c1, Color c2) {
        int red = c1.getRed() + c2.getRed();
        if (red > 255) {
            red = 255;
        }
        int green = c1.getGreen() + c2.getGreen();
        if (green > 255) {
            green = 255;
        }
        int blue = c1.getBlue() + c2.getBlue();
        if (blue > 255) {
            blue = 255;
        }
        return new Color(red, green, blue, c2.getAlpha());
    }
}
