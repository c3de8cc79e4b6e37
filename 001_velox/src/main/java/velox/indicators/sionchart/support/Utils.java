/*
 * Static helpers for timestamp text, platform version checks, counting decimal places and spinner
 * editing. checkBookmapVersion reads the running version, compares it with isVersionAtLeast, and
 * on failure schedules an informational dialog and returns false. isVersionAtLeast compares
 * dot-separated numbers left to right.
 */
package velox.indicators.sionchart.support;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultFormatter;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.VersionHelper;

public class Utils {

    /**
     * One instance shared by both format methods; it formats in the JVM default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");

    public static String formatNow() {
        return dateFormat.format(new Date());
    }

    public static String formatNanos(long nanos) {
        // Truncates to whole milliseconds since the epoch, so 1_500_999_999 ns becomes 1500 ms.
        return dateFormat.format(new Date(TimeUnit.NANOSECONDS.toMillis(nanos)));
    }

    public static void printWithTime(String str) {
        System.out.println(formatNow() + " " + str);
    }

    public static boolean checkBookmapVersion(String requiredVersion, String featureName) {
        // Stays null if the lookup throws; the error is only logged, and the check then fails and
        // shows the dialog with an empty version.
        String bookmapVersion = null;
        try {
            bookmapVersion = VersionHelper.getBookmapVersion();
        } catch (Exception e) {
            Log.error(e.getMessage());
        }

        try {
            if (bookmapVersion != null && isVersionAtLeast(bookmapVersion, requiredVersion)) {
                return true;
            } else {
                String version = bookmapVersion == null ? "" : bookmapVersion;
                // Scheduled on the Swing event thread so the method can return false at once from
                // any thread.
                SwingUtilities.invokeLater(
                        () -> JOptionPane.showMessageDialog(
                        null,
                        new LinkLabel(
                                "This Bookmap version " + version + " does not support the " + featureName + "."
                                + " To download the latest beta version click ",
                                "here",
                                ".",
                                "http://downloads.example/current/beta"),
                        "Incompatible version",
                        JOptionPane.INFORMATION_MESSAGE));
                return false;
            }
        } catch (Exception e) {
            // Catches parse errors from isVersionAtLeast, such as a non-numeric part, and rethrows
            // them keeping only the message, not the cause.
            throw new RuntimeException("Error while checking Bookmap version: " + e.getMessage());
        }
    }

    // Compares dot-separated version numbers part by part, up to the length of the required one.
    public static boolean isVersionAtLeast(String actual, String requiredVersion) {
        String[] majorMinorPatchRequired = requiredVersion.split("\\.");
        String[] majorMinorPatchActual = actual.split("\\.");
        // Example: required "7.1", actual "7.2.0": 7 equals 7, then 2 > 1 gives true. If actual
        // has fewer parts than required, indexing past its end throws.
        for (int i = 0; i < majorMinorPatchRequired.length; i++) {
            // decode also reads "0x" prefixes as hex and a leading zero as octal, so "08" fails.
            int required = Integer.decode(majorMinorPatchRequired[i]);
            int actualValue = Integer.decode(majorMinorPatchActual[i]);
            if (actualValue > required) {
                return true;
            } else if (actualValue < required) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts digits after the point only for values below 1; 1 and above return 0.
     */
    public static int countDecimals(double d) {
        int nDecimals = 0;
        if (d < 1) {
            BigDecimal bigDecimal = BigDecimal.valueOf(d);
            // Example 0.25: 0.25 % 1 > 0 gives 2.5 and count 1, then 2.5 gives 25 and count 2, and
            // 25 % 1 = 0 stops with 2. A negative input yields a negative remainder and returns 0.
            while (bigDecimal.doubleValue() % 1 > 0) {
                bigDecimal = bigDecimal.movePointRight(1);
                nDecimals++;
            }
        }
        return nDecimals;
    }

    public static void enableCommitOnValidEdit(JSpinner spinner) {
        // Assumes the editor's first child is a JFormattedTextField whose formatter is a
        // DefaultFormatter; otherwise a cast throws ClassCastException. With this set, each valid
        // keystroke updates the spinner value instead of waiting for Enter or focus loss.
        DefaultFormatter formatter = (DefaultFormatter) ((JFormattedTextField) spinner.getEditor().getComponent(0)).getFormatter();
        formatter.setCommitsOnValidEdit(true);
    }

}
