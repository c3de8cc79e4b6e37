// Stand-in for the trading platform's API (only what the add-ons use).
package velox.api.layer1.common;

import java.util.Arrays;

/**
 * Prints to the console, unlike the platform's Log, which writes a log file.
 */
public class Log {
    public static void info(String message) {
        System.out.println("INFO: " + message);
    }

    public static void debug(String message) {
        System.out.println("DEBUG: " + message);
    }

    public static void warn(String message) {
        System.err.println("WARN: " + message);
    }

    public static void warn(String message, Throwable t) {
        System.err.println("WARN: " + message + ": " + t);
    }

    public static void error(String message) {
        System.err.println("ERROR: " + message);
    }

    public static void infoFree(Object... args) {
        System.out.println("INFO: " + (args.length == 1 ? args[0] : Arrays.toString(args)));
    }

    public static void warnFree(String message, Object... args) {
        System.err.println("WARN: " + message + " " + Arrays.toString(args));
    }
}
