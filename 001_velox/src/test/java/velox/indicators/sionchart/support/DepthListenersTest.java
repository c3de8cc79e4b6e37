/*
 * Checks that DepthListeners.guard passes only consistent events to the wrapped listener and calls
 * the drop callback once for each event it rejects.
 */
package velox.indicators.sionchart.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.simplified.MarketByOrderDepthDataListener;

class DepthListenersTest {
    @Test
    void guardDropsDuplicateSendsAndUnknownReplacesAndCancels() {
        List<String> passed = new ArrayList<>();
        List<String> dropped = new ArrayList<>();
        MarketByOrderDepthDataListener guarded = DepthListeners.guard(ListenerFactory.createDepthListener(
                (id, isBuy, price, size) -> passed.add("send " + id),
                (id, price, size) -> passed.add("replace " + id),
                id -> passed.add("cancel " + id)), () -> dropped.add("dropped"));

        // Traced in order: the second send of the live A is dropped, and the replace and cancel of
        // the unknown B are dropped. The replace and cancel of A pass. The repeated cancel of A is
        // dropped, and a new send of A after its cancel passes again, giving four drops.
        guarded.send("A", true, 100, 5);
        guarded.send("A", false, 101, 7);
        guarded.replace("B", 100, 5);
        guarded.cancel("B");
        guarded.replace("A", 99, 4);
        guarded.cancel("A");
        guarded.cancel("A");
        guarded.send("A", true, 100, 5);

        assertEquals(List.of("send A", "replace A", "cancel A", "send A"), passed);
        assertEquals(4, dropped.size());
    }
}
