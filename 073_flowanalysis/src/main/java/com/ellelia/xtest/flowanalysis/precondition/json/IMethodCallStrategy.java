package com.ellelia.xtest.flowanalysis.precondition.json;

/**
 * String constants naming method-call strategies given to precondition inputs, as
 * BranchingPointInput does with ENTER_NONE.
 */
public interface IMethodCallStrategy{
  public static final String ENTER_NONE = "enterNone";
  public static final String ENTER_ALL = "enterAll";
  public static final String ENTER_CALL_HIERARCHY = "enterClassHierarchy";
}
