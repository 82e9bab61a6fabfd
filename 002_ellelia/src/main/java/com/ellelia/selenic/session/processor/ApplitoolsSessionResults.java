/*
 * Holds a single integer count that starts at 0 and that callers raise by one or overwrite.
 */
package com.ellelia.selenic.session.processor;

public class ApplitoolsSessionResults {

    private int totalDifferences = 0;

    /**
     * @return the totalDifferences
     */
    public int getTotalDifferences() {
        return totalDifferences;
    }

    public void incrementTotalDifferences() {
        // There is no bound check; past Integer.MAX_VALUE the count wraps to a negative number.
        totalDifferences ++;
    }

    /**
     * @param totalDifferences the totalDifferences to set
     */
    public void setTotalDifferences(int totalDifferences) {
        this.totalDifferences = totalDifferences;
    }

}
