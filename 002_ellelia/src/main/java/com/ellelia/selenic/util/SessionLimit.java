package com.ellelia.selenic.util;

/**
 * How many distinct days of recorded sessions to keep or analyze. Zero or a negative number of
 * days means no limit.
 */
public final class SessionLimit {

    /**
     * The analyzer looks at sessions of the last 14 days unless told otherwise.
     */
    public static final SessionLimit ANALYZER_DEFAULT = new SessionLimit(14);

    private final int days;

    public SessionLimit(int days) {
        this.days = days;
    }

    /**
     * @throws NumberFormatException when the text is not a whole number.
     */
    public SessionLimit(String days) {
        // Surrounding whitespace is allowed: " 7 " gives 7. Null text throws NullPointerException.
        this(Integer.parseInt(days.trim()));
    }

    public int getDays() {
        return days;
    }

    public boolean isUnlimited() {
        // Zero and negative both mean no limit.
        return days <= 0;
    }

}
