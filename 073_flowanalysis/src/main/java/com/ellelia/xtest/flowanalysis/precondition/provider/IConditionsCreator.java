/*
 * Contract for producing preconditions at one element of an analysed flow path.
 * shouldCreateConditions decides whether to try, and createConditions returns the list, possibly
 * empty, or throws PreconditionException.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;

import java.util.List;

public interface IConditionsCreator
{

  public List<Condition> createConditions(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack )
      throws PreconditionException;

  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement );
}
