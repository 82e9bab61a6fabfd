package com.ellelia.xtest.flowanalysis.precondition.results;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;

import java.util.List;

/**
 * Read-only view of one recipe's results: the collected conditions and the trace found for them.
 */
public interface IRecipeResults {

  /**
   * Returns collected conditions
   * @return conditions
   */
  public List<Condition> getConditions();

  /**
   * Returns found trace
   * @return trace
   */
  public Trace getTrace();

  /**
   * Returns false if conditions are found
   * @return false if conditions are found
   */
  public boolean isEmpty();

}
