package com.ellelia.xtest.flowanalysis.precondition.engine.results;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;

import java.util.List;

/**
 * Contains collected conditions and the trace associated with them.
 */
public interface IRecipeResults {
  /**
   * Returns a list of conditions
   */
  List<Condition> getConditions();

  /**
   * Returns a trace associated with the results.
   */
  Trace getTrace();

  /**
   * Returns true if the result list is empty
   */
  boolean isEmpty();
}
