/*
 * Checks that TextUtils.readString keeps reading until the stream ends. The body of over 5000
 * bytes is split across two streams, so the first read returns at most 10 bytes and the remainder
 * still has to be collected.
 */
package app.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class TextUtilsTest {

    @Test
    void aLongResponseThatArrivesInSeveralChunksIsReadWhole() {
        String body = "{\"ok\":true,\"description\":\"" + "x".repeat(5000) + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        assertEquals(body, TextUtils.readString(new SequenceInputStream(
                new ByteArrayInputStream(bytes, 0, 10), new ByteArrayInputStream(bytes, 10, bytes.length - 10))));
    }
}
