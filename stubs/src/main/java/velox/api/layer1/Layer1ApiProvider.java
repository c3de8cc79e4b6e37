// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1;

public interface Layer1ApiProvider {
    long getCurrentTime();

    void sendUserMessage(Object message);
}
