/*
 * Builds branch conditions for the path element that follows a conditional in the flow path,
 * letting ConditionFactory turn the conditional and the element reached from it into conditions.
 * Conditionals whose control value is a StaticVariableInitializationGuard are skipped.
 * Conditionals that carry the catch hint flag are skipped as well.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.ConditionFactory;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.Collections;
import java.util.List;

public class ConditionalConditionsCreator extends BaseConditionsCreator
{

  private IPreconditionSettings _settings;

  public ConditionalConditionsCreator( IPreconditionSettings settings )
  {
    _settings = settings;
  }

  @Override
  public List<Condition> createConditionsForPointerToElement(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack dataPack )
      throws PreconditionException
  {
    IPathElement element = pointerToElement.getPathElement();

    // getPrevious is called without a check; the base class reaches here only after
    // shouldCreateConditions confirmed that a previous element exists.
    final IPathElement previousElement = pointerToElement.getPrevious().getPathElement();
    if( previousElement.getCfgElement() instanceof IConditional ) {
      // A new factory is made on each call, combining the per-path data pack with this creator's
      // settings; both the conditional and the element reached from it are passed on.
      final ConditionFactory factory = new ConditionFactory( dataPack, _settings );
      return factory.createConditions(
          (IConditional)previousElement.getCfgElement(), element.getCfgElement() );
    }

    return Collections.emptyList();
  }

  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement )
  {
    // The first element of a path has no predecessor and so no conditional before it.
    if( !pointerToElement.hasPrevious() ) {
      return false;
    }

    final IPathElement previousElement = pointerToElement.getPrevious().getPathElement();

    if( !( previousElement.getCfgElement() instanceof IConditional ) ) {
      return false;
    }

    final IConditional conditional = (IConditional)previousElement.getCfgElement();
    if( conditional.getControlValue() instanceof StaticVariableInitializationGuard ) {
      return false;
    }

    // Also rejected when the conditional carries the flag tested in isCatchHintAssert.
    if( isCatchHintAssert( conditional ) ) {
      return false;
    }

    return true;
  }

  private boolean isCatchHintAssert( IControlFlowElement element )
  {
    // catch hint flag of the control flow element
    return UControlFlowElement.checkFlag( element, 536870912L );
  }
}
