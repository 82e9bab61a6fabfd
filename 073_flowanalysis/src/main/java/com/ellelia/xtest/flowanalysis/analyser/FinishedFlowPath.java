/*
 * Pairs a flow path with an optional indicator from FollowingElementsBuilder that tells whether
 * the element the path reached should be reported. Both parts are set once at construction, and
 * the one-argument constructor leaves the indicator null.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.common.IStringConstants;

import java.io.Serializable;

/**
 * Represents path with report concern and indication if element the path led to should be reported.
 */
public class FinishedFlowPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final FlowPath _path;
    private final FollowingElementsBuilder.FinishedPathIndicator _finishingIndicator;

    public FinishedFlowPath(FlowPath path) {
        this(path, null);
    }

    public FinishedFlowPath(FlowPath path, FollowingElementsBuilder.FinishedPathIndicator finishedPathIndicator) {
        _path = path;
        _finishingIndicator = finishedPathIndicator;
    }

    public FlowPath getFlowPath() {
        return _path;
    }

    public FollowingElementsBuilder.FinishedPathIndicator getFinishingIndicator() {
        return _finishingIndicator;
    }

    /**
     * Copies only the prototype's indicator onto newPath and drops the prototype's own path; a
     * null prototype throws NullPointerException.
     */
    public static FinishedFlowPath create(FinishedFlowPath prototype, FlowPath newPath) {
        return new FinishedFlowPath(newPath, prototype.getFinishingIndicator());
    }

    @Override
    public String toString() {
        // A missing indicator prints as the text null.
        return "Indicator: " + _finishingIndicator + IStringConstants.LINE_SEPARATOR + _path.toString();
    }

}
