/*
 * Inter-module message carrying only a byte payload, with no callbacks.
 */
package velox.indicators.sionchart.broadcast;

import velox.api.layer1.messages.Layer1ApiUserInterModuleMessage;

public class UnsubscribeMessage implements Layer1ApiUserInterModuleMessage {

    public final byte[] bytes;

    public UnsubscribeMessage(byte[] bytes) {
        this.bytes = bytes;
    }

}
