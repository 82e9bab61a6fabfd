/*
 * Stands in for a precondition that could not be worked out. It has no variables, reports itself
 * as not correct, presents as "unknown", and gives "unknown" with line -1 as its location.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition;

import com.ellelia.xtest.flowanalysis.precondition.json.VariableDescription;

import java.util.Collections;
import java.util.Set;

public class NotCompletedCondition implements ICondition {

  public static final NotCompletedCondition INSTANCE = new NotCompletedCondition();

  /**
   * Private, so INSTANCE is the only object of this class.
   */
  private NotCompletedCondition() {
  }

  @Override
  public NotCompletedCondition copy() {
    // The object has no state, so handing back the shared instance serves as a copy.
    return this;
  }

  @Override
  public Set<VariableDescription> getVariableDescriptions() {
    return Collections.emptySet();
  }

  @Override
  public boolean isCorrect() {
    return false;
  }

  @Override
  public String getPresentation() {
    return "unknown";
  }

  @Override
  public String getLocationFileName() {
    return "unknown";
  }

  @Override
  public int getLocationLine() {
    return -1;
  }
}
