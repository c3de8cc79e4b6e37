/*
 * Serializable record of a subscriber name, an alias and a subscription type, all fixed at
 * construction.
 */
package velox.indicators.sionchart.broadcast;

import java.io.Serializable;

public class Subscription implements Serializable {
    private static final long serialVersionUID = 1L;
    public final String subscriber;
    public final String alias;
    public final SubscriptionType type;

    public Subscription(String subscriber, String alias, SubscriptionType type) {
        this.subscriber = subscriber;
        this.alias = alias;
        this.type = type;
    }

}
