/*
 * Inter-module message carrying a byte payload and two callbacks that each take a byte array, one
 * for snapshots and one for events.
 */
package velox.indicators.sionchart.broadcast;

import java.util.function.Consumer;

import velox.api.layer1.messages.Layer1ApiUserInterModuleMessage;

public class SubscribeMessage implements Layer1ApiUserInterModuleMessage {

    public final byte[] bytes;
    public final Consumer<byte[]> snapshotsConsumer;
    public final Consumer<byte[]> eventsConsumer;

    public SubscribeMessage(byte[] bytes, Consumer<byte[]> snapshotsConsumer, Consumer<byte[]> eventsConsumer) {
        this.bytes = bytes;
        this.snapshotsConsumer = snapshotsConsumer;
        this.eventsConsumer = eventsConsumer;
    }

}
