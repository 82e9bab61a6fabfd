/*
 * Pairs a list of conditions with a trace and reports emptiness from the conditions alone; the
 * shared EMPTY instance holds no conditions and the empty trace.
 */
package com.ellelia.xtest.flowanalysis.precondition.results;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecipeResults implements IRecipeResults {

  public static final RecipeResults EMPTY = new RecipeResults(Collections.<Condition> emptyList(), Trace.EMPTY);

  private List<Condition> _conditions;
  private Trace           _trace;

  /**
   * Copies the given conditions into a new list, so later changes to the caller's list do not show
   * here; a null list makes addAll throw.
   */
  public RecipeResults( List<Condition> conditions, Trace trace ) {
    _conditions = new ArrayList<Condition>();
    _conditions.addAll(conditions);
    _trace = trace;
  }

  @Override
  public List<Condition> getConditions() {
    return _conditions;
  }

  @Override
  public Trace getTrace() {
    return _trace;
  }

  @Override
  public boolean isEmpty() {
    return _conditions.size() == 0;
  }
}
