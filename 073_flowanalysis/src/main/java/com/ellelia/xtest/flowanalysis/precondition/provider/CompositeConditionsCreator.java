/*
 * Combines several condition creators into one, collecting conditions from each attached creator
 * in attach order. The composite accepts a pointer when any child accepts it.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;

import java.util.ArrayList;
import java.util.List;

public class CompositeConditionsCreator implements IConditionsCreator
{

  private List<IConditionsCreator> _conditionsCreators = new ArrayList<>();

  public CompositeConditionsCreator()
  {
  }

  public void attach( IConditionsCreator conditionsCreator )
  {
    // Null creators are dropped, so the loops below need no null check.
    if( conditionsCreator != null ) {
      _conditionsCreators.add( conditionsCreator );
    }
  }

  @Override
  public List<Condition> createConditions(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack dataPack )
      throws PreconditionException
  {
    List<Condition> conditions = new ArrayList<>();
    // Each child is asked directly, even when its own guard would reject the pointer; creators
    // built on BaseConditionsCreator return an empty list in that case.
    for( IConditionsCreator conditionsCreator : _conditionsCreators ) {
      List<Condition> subConditions = conditionsCreator.createConditions( pointerToElement, dataPack );
      conditions.addAll( subConditions );
    }

    return conditions;
  }

  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement )
  {
    // Stops at the first child that accepts; with no children the answer is false.
    for( IConditionsCreator conditionsCreator : _conditionsCreators ) {

      if( conditionsCreator.shouldCreateConditions( pointerToElement ) ) {
        return true;
      }
    }
    return false;
  }
}
