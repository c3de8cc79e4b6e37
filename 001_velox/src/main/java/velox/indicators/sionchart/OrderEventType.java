/*
 * Names the seven order event kinds the indicator code distinguishes.
 */
package velox.indicators.sionchart;

public enum OrderEventType {
    DETECTION,
    MOVEMENT,
    CANCELLATION,
    EXECUTION,
    TRADE,
    ACTIVE,
    STOP
}
