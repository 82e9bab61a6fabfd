/*
 * Orders report statuses by priority so the most severe result decides a class status; getValue
 * gives the lowercase name.
 */
package com.ellelia.selenic.report;

public enum ExecutionStatus {
    NA(0), SKIPPED(1), PASSED(2), HEALED(3), FAILED(4);

    private int priority;

    ExecutionStatus(int priority) {
        this.priority = priority;
    }

    public String getValue() {
        return toString().toLowerCase();
    }

    public int getPriority() {
        return priority;
    }
}
