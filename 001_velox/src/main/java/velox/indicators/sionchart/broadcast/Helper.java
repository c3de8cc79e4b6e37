/*
 * Converts objects to byte arrays and back with standard Java serialization. On the way back,
 * every class descriptor in the stream must pass a package-prefix check before it is resolved. A
 * class that fails the check stops reading with InvalidClassException, and any error in either
 * direction is rethrown as RuntimeException.
 */
package velox.indicators.sionchart.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class Helper {

    private static final String[] ALLOWED_PACKAGES = {
            "velox.indicators.sionchart.",
            "java.lang.",
            "java.util."
    };

    /**
     * Strips array brackets before the prefix test: "[[Ljava.lang.String;" becomes
     * "java.lang.String" and passes, while "[I" leaves the single letter "I" and is accepted as a
     * primitive element type.
     */
    private static boolean isAllowedClass(String name) {
        String elementName = name;
        while (elementName.startsWith("[")) {
            elementName = elementName.substring(1);
        }
        if (elementName.length() != name.length()) {
            if (elementName.startsWith("L") && elementName.endsWith(";")) {
                elementName = elementName.substring(1, elementName.length() - 1);
            } else {
                // A bracketed name whose remainder is neither "L...;" nor one letter is rejected.
                return elementName.length() == 1;
            }
        }
        for (String prefix : ALLOWED_PACKAGES) {
            if (elementName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
        try {
            ObjectOutputStream objectOut = new ObjectOutputStream(bytesOut);
            objectOut.writeObject(object);
            // Closing flushes the stream's internal buffer; without it toByteArray could return
            // incomplete data.
            objectOut.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytesOut.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(bytes);
            ObjectInputStream objectIn = new ObjectInputStream(bytesIn) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Runs for each class the stream names, including the classes of nested fields
                    // and collection elements, not just the top-level object.
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            Object obj = objectIn.readObject();
            objectIn.close();
            return obj;
        } catch (Exception e) {
            // Rejected classes, bad data and missing classes all arrive here and become a
            // RuntimeException with the original as cause.
            throw new RuntimeException(e);
        }
    }

}
