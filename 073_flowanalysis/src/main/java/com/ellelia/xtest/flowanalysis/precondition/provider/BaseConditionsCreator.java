/*
 * Template base for condition creators: the final createConditions consults shouldCreateConditions
 * first and returns an immutable empty list when it is false. Only otherwise does it call the
 * subclass hook, so subclasses may assume their own guard has passed, for example that a previous
 * path element exists.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;

import java.util.Collections;
import java.util.List;

public abstract class BaseConditionsCreator implements IConditionsCreator
{

  @Override
  public final List<Condition> createConditions(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack )
      throws PreconditionException
  {
    if( !shouldCreateConditions( pointerToElement ) ) {
      return Collections.emptyList();
    }
    return createConditionsForPointerToElement( pointerToElement, creatorDataPack );
  }

  /**
   * Called only after shouldCreateConditions returned true for the same pointer.
   */
  protected abstract List<Condition> createConditionsForPointerToElement(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack )
      throws PreconditionException;
}
