package com.ellelia.selenic.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

/**
 * Session times as stored in reports (ISO 8601 with the local offset) and as shown to users.
 */
public final class TimestampUtil {

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all callers.
     */
    private static final DateTimeFormatter DISPLAY_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

    private TimestampUtil() {
    }

    /**
     * E.g. "2024-03-01T14:05:09+01:00".
     */
    public static String getTimestampAsString(long timeMs) {
        // Milliseconds are dropped, so no fraction is printed. The offset is the system zone's at
        // that instant, and offset zero is written as "Z".
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneId.systemDefault())
            .truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * A stored timestamp in local time for display, e.g. "2024-03-01 14:05:09"; text that is not a
     * timestamp is returned as it is.
     */
    public static String getDisplayTime(String timestamp) {
        try {
            // Converted to the system zone, so a time stored with another offset is shown as local
            // time.
            return OffsetDateTime.parse(timestamp).atZoneSameInstant(ZoneId.systemDefault()).format(DISPLAY_FORMAT);
        } catch (DateTimeParseException e) {
            return timestamp;
        }
    }
}
