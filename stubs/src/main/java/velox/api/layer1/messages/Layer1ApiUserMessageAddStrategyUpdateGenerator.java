// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

import velox.api.layer1.messages.indicators.StrategyUpdateGenerator;

public class Layer1ApiUserMessageAddStrategyUpdateGenerator {
    public final Class<?> source;
    public final String alias;
    public final boolean isAdd;
    public final boolean flag1;
    public final boolean flag2;
    public final StrategyUpdateGenerator generator;
    public final GeneratedEventInfo[] eventInfos;

    public Layer1ApiUserMessageAddStrategyUpdateGenerator(Class<?> source, String alias, boolean isAdd, boolean flag1,
            boolean flag2, StrategyUpdateGenerator generator, GeneratedEventInfo... eventInfos) {
        this.source = source;
        this.alias = alias;
        this.isAdd = isAdd;
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.generator = generator;
        this.eventInfos = eventInfos;
    }
}
