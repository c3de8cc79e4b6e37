/*
 * Image lookup table that replaces one exact RGBA colour with another and leaves every other pixel
 * as it is, for use with a lookup filter on four-component images.
 */
package velox.indicators.sionchart.support;

import java.awt.Color;
import java.awt.image.LookupTable;
import java.util.Arrays;

public class ColorSwapLookupTable extends LookupTable {
    private final int[] from, to;

    public ColorSwapLookupTable(Color from, Color to) { // assuming RGBA
        super(0, 4);
        this.from = new int[] { from.getRed(), from.getGreen(), from.getBlue(), from.getAlpha() };
        this.to = new int[] { to.getRed(), to.getGreen(), to.getBlue(), to.getAlpha() };
    }

    @Override
    public int[] lookupPixel(int[] src, int[] dest) {
        if (dest == null) {
            dest = new int[src.length];
        }
        int[] destPx = src;
        // Matches only when all four components equal the from colour; a three-component pixel
        // never matches and is copied unchanged.
        if (Arrays.equals(src, from)) {
            destPx = to;
        }
        System.arraycopy(destPx, 0, dest, 0, destPx.length);
        return dest;
    }
}
