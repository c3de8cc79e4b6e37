package velox.indicators.absorption.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.text.DefaultFormatter;

public class Utils {

    /**
     * @return timestamp for logging
     */
    public static String getCurrentTimestamp() {
        return new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS ").format(new Date());
    }

    public static void log(String message) {
        System.out.println(getCurrentTimestamp() + message);
    }

    /**
     * @param nanos, as provided by {@link velox.indicators.absorption.Trade} timestamps
     * @return Date and time, human readable format and then in original nanos in
     *         brackets
     */
    public static String formatTime(long nanos) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Nanoseconds are truncated to milliseconds for the readable part; the raw value follows
        // in brackets.
        return formatter.format(new Date(TimeUnit.NANOSECONDS.toMillis(nanos))) + "(" + nanos + ")";
    }

    /**
     * @return number of decimals in the double value (0 for values of 1 and above)
     */
    public static int countDecimals(double aDouble) {
        int decimals = 0;
        // Values of 1 and above return 0 even if they have a fractional part, e.g. 1.5 gives 0.
        if (aDouble < 1.0) {
            BigDecimal d = BigDecimal.valueOf(aDouble);
            // Shifts the decimal point right until no fraction remains, e.g. 0.025 gives 3;
            // BigDecimal.valueOf keeps the short decimal form of the double.
            while (d.doubleValue() % 1.0 > 0) {
                d = d.movePointRight(1);
                decimals++;
            }
        }
        return decimals;
    }

    /**
     * Every valid edit directly commits the new value
     */
    public static void enableCommitOnValidEdit(JSpinner spinner) {
        ((DefaultFormatter) ((JFormattedTextField) spinner.getEditor().getComponent(0)).getFormatter())
                .setCommitsOnValidEdit(true);
    }

    /**
     * Set spinner decimal format based on number of decimals in the given double
     * value
     */
    public static void setDecimalFormat(JSpinner spinner, double step) {
        // Produces patterns like "0.###" for 0.025; '#' shows decimals only when nonzero, so whole
        // numbers appear without a point.
        StringBuilder formatBuilder = new StringBuilder("0");
        int decimals = Utils.countDecimals(step);
        if (decimals > 0) {
            formatBuilder.append(".");
            for (int i = 0; i < decimals; i++) {
                formatBuilder.append("#");
            }
        }
        spinner.setEditor(new JSpinner.NumberEditor(spinner, formatBuilder.toString()));
    }
}
