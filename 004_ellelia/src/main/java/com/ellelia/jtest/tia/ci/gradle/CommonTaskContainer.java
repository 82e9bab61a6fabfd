package com.ellelia.jtest.tia.ci.gradle;

import com.ellelia.jtest.tia.ci.gradle.action.AbstractTestAction;

/**
 * Container which provide one test filtering action for several tasks.
 *
 * @see com.ellelia.jtest.tia.ci.gradle.action.AbstractTestAction
 */
public class CommonTaskContainer {
    /**
     * Null until an action is assigned, and again after reset().
     */
    private AbstractTestAction _testFilteringAction = null;

    /**
     * Returns current test filtering action.
     *
     * @return test filtering action
     */
    public AbstractTestAction getTestFilteringAction() {
        return _testFilteringAction;
    }

    /**
     * Assigns test filtering action.
     *
     * @param testFilteringAction new test filtering action
     */
    public void setTestFilteringAction(AbstractTestAction testFilteringAction) {
        // Not synchronized, unlike reset(), so a write here is not ordered with reset() by a
        // common lock.
        _testFilteringAction = testFilteringAction;
    }

    /**
     * Cleanup test filtering action.
     */
    public synchronized void reset() {
        // Called when the build finishes so a later build in the same JVM does not reuse the
        // previous action.
        _testFilteringAction = null;
    }
}
