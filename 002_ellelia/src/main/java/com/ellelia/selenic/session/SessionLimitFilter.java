/*
 * Decides, one session at a time, whether a session falls within a limit counted in distinct
 * calendar days, and separately whether it is the current session. The filter keeps state between
 * calls, so one instance must be given sessions newest first and is not meant to be reused for a
 * second list.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.util.SessionLimit;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class SessionLimitFilter {

    private final SessionLimit limit;
    private final ISession currentSession;
    /**
     * Holds the excess of counted days over the limit as of the latest session that fell outside;
     * stays 0 if none did.
     */
    private int daysOutsideLimit = 0;

    private int dayCount = 0;
    /**
     * -1 marks that no session has been seen yet.
     */
    private long currentDay = -1;

    public SessionLimitFilter(SessionLimit limit) {
        this(limit, null);
    }

    public SessionLimitFilter(SessionLimit limit, ISession currentSession) {
        this.limit = limit;
        this.currentSession = currentSession;
    }
    
    /**
     * Returns <code>true</code> only if the given session falls within the limit.
     * Sessions are expected in order of descending creation time.
     */
    public boolean isWithinLimit(ISession session) {
        if (limit.isUnlimited()) {
            return true;
        }

        int daysToKeep = limit.getDays();

        ZonedDateTime sessionDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(session.getCreationTime()), ZoneId.systemDefault());
        // Start of the session's day in the system time zone, in epoch millis, so all sessions
        // created on the same local day share one key.
        long sessionDay = sessionDateTime.truncatedTo(ChronoUnit.DAYS).toInstant().toEpochMilli(); 
        if(sessionDay != currentDay) {
            // A later day showing up after the first one means the input was not in descending
            // order, which breaks the day count, so the call fails.
            if (currentDay < sessionDay && currentDay != -1) {
                throw new IllegalArgumentException();
            }
            currentDay = sessionDay;
            dayCount++;
        }

        // Example: with 2 days kept, sessions on days D, D, D-1, D-4 give counts 1, 1, 2, 3. Only
        // the last session is outside, and daysOutsideLimit becomes 1.
        if (dayCount > daysToKeep) {
            this.daysOutsideLimit = dayCount - daysToKeep;
            return false;
        } else {
            return true;
        }
    }

    public boolean isNotCurrentSession(ISession session) {
        return currentSession == null || !session.getSessionId().equals(currentSession.getSessionId());
    }

    public boolean isOutsideLimit(ISession session) {
        return !isWithinLimit(session);
    }

    public int getDaysOutsideLimit() {
        return daysOutsideLimit;
    }

}
