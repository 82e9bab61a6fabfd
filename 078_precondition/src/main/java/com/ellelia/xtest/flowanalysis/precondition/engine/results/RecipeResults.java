package com.ellelia.xtest.flowanalysis.precondition.engine.results;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps its own copy of the conditions given to it, so later changes to the caller's list do not
 * reach these results. The getter, however, returns that internal list, which can be changed.
 */
public class RecipeResults implements IRecipeResults {
  /**
   * Creates an instance for the specified list of conditions.
   */
  public RecipeResults(List<Condition> conditions, Trace trace) {
    _conditions.addAll(conditions);
    _trace = trace;
  }

  /**
   * Returns the list of conditions for the results
   */
  @Override
  public List<Condition> getConditions() {
    return _conditions;
  }

  /**
   * Returns the trace associated with the results.
   */
  @Override
  public Trace getTrace() {
    return _trace;
  }

  /**
   * Returns true if the result list is empty
   */
  @Override
  public boolean isEmpty() {
    return _conditions.size() == 0;
  }

  private List<Condition> _conditions = new ArrayList<Condition>();
  private Trace _trace;

  /**
   * Shared empty result. Its condition list is a live ArrayList, so callers must not add to it.
   */
  public final static RecipeResults EMPTY = new RecipeResults(Collections.<Condition> emptyList(),
    Trace.EMPTY);
}
