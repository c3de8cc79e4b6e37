// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages.indicators;

import java.util.List;

public interface DataStructureInterface {
    List<Object> get(Class<?> source, String alias, long fromTime, long toTime, String eventAlias);
}
