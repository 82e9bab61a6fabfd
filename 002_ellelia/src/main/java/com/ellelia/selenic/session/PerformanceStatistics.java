/*
 * Holds a command's average duration and run count as a JSON value object, with null fields left
 * out of the output. Equality and the hash both use the two fields, and null matches null.
 */
package com.ellelia.selenic.session;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PerformanceStatistics {
    private Long averageDuration;
    private Long runCount;

    public PerformanceStatistics() { }

    public PerformanceStatistics(Long averageDuration, Long runCount) {
        this.averageDuration = averageDuration;
        this.runCount = runCount;
    }

    /**
     * The average time it took to run the command.
     */
    public Long getAverageDuration() {
        return averageDuration;
    }

    public void setAverageDuration(Long averageDuration) {
        this.averageDuration = averageDuration;
    }

    /**
     * Number of times this command has been run.
     */
    public Long getRunCount() {
        return runCount;
    }

    public void setRunCount(Long runCount) {
        this.runCount = runCount;
    }

    /**
     * Null fields count as 0, so new PerformanceStatistics() hashes to 31 * (31 * 1 + 0) + 0 =
     * 961.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((averageDuration == null) ? 0 : averageDuration.hashCode());
        result = prime * result + ((runCount == null) ? 0 : runCount.hashCode());
        return result;
    }

    /**
     * An exact class match is required, so an instance of a subclass never equals an instance of
     * this class.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PerformanceStatistics other = (PerformanceStatistics) obj;
        
        return Objects.equals(averageDuration, other.averageDuration) &&
               Objects.equals(runCount, other.runCount);
    }
}
