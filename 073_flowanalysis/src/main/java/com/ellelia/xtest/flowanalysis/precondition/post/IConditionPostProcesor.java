package com.ellelia.xtest.flowanalysis.precondition.post;

import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;

import java.util.List;

/**
 * Definition for operations of IConditionPostProcesor, which post processes
 * a list of conditions.
 */
public interface IConditionPostProcesor {

  /**
   * Implementations work on the given list itself, so any change they make is seen by the caller.
   */
  public void postProcess( final List<Condition> argumentConditions );

}
