/*
 * Round-trips values through Helper.serialize and Helper.deserialize. A Subscription, an int array
 * and an ArrayList of strings come back intact. An InetSocketAddress, a File array and an
 * ArrayList holding a BigDecimal are each refused with a RuntimeException whose cause is
 * InvalidClassException.
 */
package velox.indicators.sionchart.broadcast;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelperTest {
    @Test
    void deserializeTakesOnlyAllowedPackagesAndTheirArrays() {
        Subscription subscription = new Subscription("me", "ES@RITHMIC", SubscriptionType.STOPS);
        Subscription back = (Subscription) Helper.deserialize(Helper.serialize(subscription));
        assertEquals("ES@RITHMIC", back.alias);
        assertEquals(SubscriptionType.STOPS, back.type);
        assertArrayEquals(new int[]{1, 2}, (int[]) Helper.deserialize(Helper.serialize(new int[]{1, 2})));
        assertEquals(List.of("a"), Helper.deserialize(Helper.serialize(new ArrayList<>(List.of("a")))));

        // The three refusals cover a disallowed class at the top level, inside an array, and
        // nested as a list element. Accepting ArrayList therefore does not let its contents
        // through.
        for (Object refused : List.of(new java.net.InetSocketAddress(1), new java.io.File[]{new java.io.File("x")},
                new ArrayList<>(List.of(new java.math.BigDecimal(1))))) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> Helper.deserialize(Helper.serialize(refused)));
            assertInstanceOf(InvalidClassException.class, e.getCause());
        }
    }
}
