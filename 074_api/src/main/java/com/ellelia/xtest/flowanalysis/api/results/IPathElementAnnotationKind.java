/*
 * Short string keys, each naming one kind of annotation a flow-analysis result can attach to a
 * path element.
 */
package com.ellelia.xtest.flowanalysis.api.results;

public interface IPathElementAnnotationKind {
    public static final String INFO = "info";
    public static final String CAUSE = "cause";
    public static final String POINT = "point";
    /**
     * Its value "var" differs from the constant's name, so compare against the constant rather
     * than the spelled-out text.
     */
    public static final String TRACKED_VAR = "var";
    public static final String THROWN_EXCEPTION = "except"; // exception thrown
    public static final String COMMENT = "comment";
    public static final String CONDITION_EVALUATION = "condEval"; // condition evaluation
    public static final String VALUE_EVALUATION = "valEval"; // value evaluation

}
