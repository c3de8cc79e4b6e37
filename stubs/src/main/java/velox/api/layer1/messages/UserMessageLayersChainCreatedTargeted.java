// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.messages;

public class UserMessageLayersChainCreatedTargeted {
    public final Class<?> targetClass;

    public UserMessageLayersChainCreatedTargeted(Class<?> targetClass) {
        this.targetClass = targetClass;
    }
}
