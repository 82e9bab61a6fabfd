package com.ellelia.selenic.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats numbers for the reports.
 */
public final class NumberFormatUtil {

    private NumberFormatUtil() {
    }

    /**
     * At most two decimals, e.g. 1.5 gives "1.5" and 2.0 gives "2"; null gives an empty string.
     */
    public static String format(Double value) {
        if (value == null) {
            return "";
        }
        // English symbols always give '.' as the decimal point. A new format on each call means no
        // DecimalFormat is shared between threads.
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value.doubleValue());
    }

    /**
     * A fraction shown as a percentage with at most one decimal, e.g. 0.756 gives "75.6%".
     */
    public static String formatDecimalPercentage(double value) {
        // The % suffix multiplies by 100 before rounding.
        return new DecimalFormat("0.#%", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
    }
}
