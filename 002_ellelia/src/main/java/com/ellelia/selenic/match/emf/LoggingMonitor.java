package com.ellelia.selenic.match.emf;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.Monitor;

/**
 * Progress monitor of a comparison that reports its tasks to a logger at trace level and can be
 * cancelled from another thread.
 */
public class LoggingMonitor implements Monitor {

    private final org.slf4j.Logger logger;
    /**
     * Volatile, so a cancel set on one thread is seen by the comparison that polls isCanceled on
     * another.
     */
    private volatile boolean canceled;

    public LoggingMonitor(org.slf4j.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void beginTask(String name, int totalWork) {
        logger.trace("begin: {} ({})", name, totalWork);
    }

    @Override
    public void done() {
        logger.trace("done");
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean value) {
        canceled = value;
    }

    @Override
    public void setTaskName(String name) {
        logger.trace("task: {}", name);
    }

    @Override
    public void subTask(String name) {
        logger.trace("subtask: {}", name);
    }

    @Override
    public void worked(int work) {
        // Integer work goes through internalWorked, so both kinds are logged the same way.
        internalWorked(work);
    }

    @Override
    public void internalWorked(double work) {
        logger.trace("worked: {}", work);
    }

    @Override
    public void setBlocked(Diagnostic reason) {
        // A null reason throws NullPointerException.
        logger.trace("blocked: {}", reason.getMessage());
    }

    @Override
    public void clearBlocked() {
        logger.trace("unblocked");
    }
}
