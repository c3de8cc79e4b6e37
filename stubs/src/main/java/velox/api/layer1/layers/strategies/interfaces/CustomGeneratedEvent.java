// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.layers.strategies.interfaces;

import java.io.Serializable;

public interface CustomGeneratedEvent extends Serializable, Cloneable {
    long getTime();

    Object clone();
}
