package velox.indicators.absorption;

/**
 * Shape of the marker on chart
 */
enum MarkerShape {
    /**
     * Only these two shapes exist, so a switch over MarkerShape covers every case with two
     * branches.
     */
    RECTANGLE, ROUND;
}
