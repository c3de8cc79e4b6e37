// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

import java.awt.image.BufferedImage;

public interface ScreenSpaceCanvas {
    void addShape(CanvasIcon icon);

    void removeShape(CanvasIcon icon);

    void dispose();

    class PreparedImage {
        private final BufferedImage image;

        public PreparedImage(BufferedImage image) {
            this.image = image;
        }

        public BufferedImage getReadOnlyImage() {
            return image;
        }
    }

    class CanvasIcon {
        public final PreparedImage image;
        public final HorizontalCoordinate x1;
        public final VerticalCoordinate y1;
        public final HorizontalCoordinate x2;
        public final VerticalCoordinate y2;

        public CanvasIcon(PreparedImage image, HorizontalCoordinate x1, VerticalCoordinate y1, HorizontalCoordinate x2, VerticalCoordinate y2) {
            this.image = image;
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        public PreparedImage getImage() {
            return image;
        }
    }

    /** Common supertype of the horizontal coordinates; dataX() is the time it points at. */
    abstract class HorizontalCoordinate {
        public abstract long dataX();
    }

    /** Common supertype of the vertical coordinates; dataY() is the price it points at. */
    abstract class VerticalCoordinate {
        public abstract double dataY();
    }

    enum CompositeCoordinateBase {
        PIXEL_ZERO, DATA_ZERO
    }

    class CompositeHorizontalCoordinate extends HorizontalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixelOffset;
        public final long dataX;

        public CompositeHorizontalCoordinate(CompositeCoordinateBase base, int pixelOffset, long dataX) {
            this.base = base;
            this.pixelOffset = pixelOffset;
            this.dataX = dataX;
        }

        public long dataX() {
            return dataX;
        }
    }

    class CompositeVerticalCoordinate extends VerticalCoordinate {
        public final CompositeCoordinateBase base;
        public final int pixelOffset;
        public final double dataY;

        public CompositeVerticalCoordinate(CompositeCoordinateBase base, int pixelOffset, double dataY) {
            this.base = base;
            this.pixelOffset = pixelOffset;
            this.dataY = dataY;
        }

        public double dataY() {
            return dataY;
        }
    }

    abstract class RelativeHorizontalCoordinate extends HorizontalCoordinate {
    }

    abstract class RelativeVerticalCoordinate extends VerticalCoordinate {
    }

    class RelativeDataHorizontalCoordinate extends RelativeHorizontalCoordinate {
        public static final RelativeDataHorizontalCoordinate HORIZONTAL_DATA_ZERO = new RelativeDataHorizontalCoordinate(null, 0);
        public final RelativeDataHorizontalCoordinate base;
        public final long dataX;

        public RelativeDataHorizontalCoordinate(RelativeDataHorizontalCoordinate base, long dataX) {
            this.base = base;
            this.dataX = dataX;
        }

        public long dataX() {
            return (base == null ? 0 : base.dataX()) + dataX;
        }
    }

    class RelativeDataVerticalCoordinate extends RelativeVerticalCoordinate {
        public static final RelativeDataVerticalCoordinate VERTICAL_DATA_ZERO = new RelativeDataVerticalCoordinate(null, 0);
        public final RelativeDataVerticalCoordinate base;
        public final double dataY;

        public RelativeDataVerticalCoordinate(RelativeDataVerticalCoordinate base, double dataY) {
            this.base = base;
            this.dataY = dataY;
        }

        public double dataY() {
            return (base == null ? 0 : base.dataY()) + dataY;
        }
    }

    class RelativePixelHorizontalCoordinate extends RelativeHorizontalCoordinate {
        public final RelativeHorizontalCoordinate base;
        public final int pixelOffset;

        public RelativePixelHorizontalCoordinate(RelativeHorizontalCoordinate base, int pixelOffset) {
            this.base = base;
            this.pixelOffset = pixelOffset;
        }

        public long dataX() {
            return base == null ? 0 : base.dataX();
        }
    }

    class RelativePixelVerticalCoordinate extends RelativeVerticalCoordinate {
        public static final RelativePixelVerticalCoordinate VERTICAL_PIXEL_ZERO = new RelativePixelVerticalCoordinate(null, 0);
        public final RelativeVerticalCoordinate base;
        public final int pixelOffset;

        public RelativePixelVerticalCoordinate(RelativeVerticalCoordinate base, int pixelOffset) {
            this.base = base;
            this.pixelOffset = pixelOffset;
        }

        public double dataY() {
            return base == null ? 0 : base.dataY();
        }
    }
}
