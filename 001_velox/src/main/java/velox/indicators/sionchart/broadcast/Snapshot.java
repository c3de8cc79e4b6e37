/*
 * Serializable group of events for one alias and subscription type; it stores the given list
 * reference as is.
 */
package velox.indicators.sionchart.broadcast;

import java.io.Serializable;
import java.util.List;

public class Snapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    public final List<Event> events;
    public final String alias;
    public final SubscriptionType type;

    public Snapshot(List<Event> events, String alias, SubscriptionType type) {
        this.events = events;
        this.alias = alias;
        this.type = type;
    }

}
