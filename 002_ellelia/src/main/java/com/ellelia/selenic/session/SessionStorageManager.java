/*
 * Deletes stored sessions that fall outside a day-count limit, sparing the current session, and
 * logs how many days were removed. Sessions are sorted newest first because SessionLimitFilter
 * counts distinct days in that order. A failed deletion is logged and the loop moves on to the
 * next session.
 */
package com.ellelia.selenic.session;

import com.ellelia.selenic.logger.ULogger;
import com.ellelia.selenic.util.SessionLimit;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class SessionStorageManager {

    public static void cleanUpExpiredSessions(int sessionDaysToKeep, ISession currentSession) {
        cleanUpExpiredSessions(new SessionLimit(sessionDaysToKeep), Logger.getLogger(), currentSession);
    }

    public static void cleanUpExpiredSessions(SessionLimit sessionDaysToKeep, org.slf4j.Logger logger, ISession currentSession) {
        // Returning here means the storage is never touched and nothing is logged.
        if (sessionDaysToKeep.isUnlimited()) {
            return; // unlimited = don't delete anything
        }

        int daysToKeep = sessionDaysToKeep.getDays();
        ISessionStorage storage = SessionStorage.get();

        SessionLimitFilter filter = new SessionLimitFilter(sessionDaysToKeep, currentSession);
        try {
            logger.info(Messages.get("searching.session.data.to.delete"), daysToKeep);
            // The order of the filters matters: isNotCurrentSession runs before isOutsideLimit, so
            // the current session never reaches the day filter and does not add a day to its
            // count.
            List<? extends ISession> sessions = storage.getSessions().stream().sorted(Comparator.comparingLong(ISession::getCreationTime).reversed())
                    .filter(filter::isNotCurrentSession).filter(filter::isOutsideLimit).collect(Collectors.toList());

            for (ISession session : sessions) {
                try {
                    session.delete();
                } catch (IOException e) {
                    ULogger.logThrowable(logger, "Failed to delete session from storage", session.getSessionId(), e);
                }
            }
        } catch (IOException e) {
            ULogger.logThrowable(logger, "Error while trying to delete old sessions from storage", e);
        } finally {
            int sessionDaysDeleted = filter.getDaysOutsideLimit();
            if (sessionDaysDeleted > 0) {
                logger.info(Messages.get("deleted.session.data.older.than"), sessionDaysDeleted, daysToKeep);
            } else {
                logger.info(Messages.get("no.session.data.to.delete"));
            }
        }
    }

}
