/*
 * Three subscription kinds: icebergs, stops, or all.
 */
package velox.indicators.sionchart.broadcast;

public enum SubscriptionType {
    ICEBERGS,
    STOPS,
    ALL
}
