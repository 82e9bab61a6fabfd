/*
 * Produces THROW conditions for a method exit that reports thrown exception types. Each type
 * yields one condition that pairs an argument built from the exit's method call with a type
 * constant. An exit whose previous path element is anything other than a MethodEntering is
 * rejected, and so is any element with no thrown types. Only an exit that directly follows a
 * MethodEntering, or that has no predecessor, gets conditions.
 */
package com.ellelia.xtest.flowanalysis.precondition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class ExceptionThrowConditionsCreator extends BaseConditionsCreator
{

  private IPreconditionSettings _settings;

  public ExceptionThrowConditionsCreator( IPreconditionSettings settings )
  {
    _settings = settings;
  }

  @Override
  public boolean shouldCreateConditions( IFlowPathElementPointer pointerToElement )
  {
    // The helper is true for an exit whose previous element is not a MethodEntering; such exits
    // produce nothing.
    if( isMethodExitFromEnteredMethod( pointerToElement ) ) {
      return false;
    }

    final IModelGeneralType[] exceptionThrownTypes = getThrownTypes( pointerToElement.getPathElement() );

    return exceptionThrownTypes.length > 0;
  }

  @Override
  protected List<Condition> createConditionsForPointerToElement(
      IFlowPathElementPointer pointerToElement,
      ConditionCreatorDataPack creatorDataPack )
      throws PreconditionException
  {
    IPathElement element = pointerToElement.getPathElement();

    List<Condition> conditions = new ArrayList<>();

    // Non-exit elements are already filtered out by shouldCreateConditions; this check keeps the
    // cast below from failing.
    if( element instanceof MethodExit ) {
      MethodExit methodExit = (MethodExit)element;

      // One argument for the call is built once and shared by every condition made for its thrown
      // types.
      Argument first = UArgumentCreator.createArgument(
          methodExit.getMethodCall(), creatorDataPack, _settings );
      conditions.addAll( createExceptionThrownConditions( methodExit, first ) );
    }

    return conditions;
  }

  private List<Condition> createExceptionThrownConditions( MethodExit methodExit, Argument first )
  {
    List<Condition> conditions = new ArrayList<>();

    IModelGeneralType[] exceptionThrownTypes = getThrownTypes( methodExit );
    // Example: thrown types {A, B} give two conditions, call THROW A and call THROW B, both at the
    // exit's source location.
    for( IModelGeneralType type : exceptionThrownTypes ) {
      Argument second = new TypeConstantArgument( type );
      Condition condition = new Condition( first, second, ConditionOperatorFactory.THROW,
          methodExit.getCfgElement().getSourceLocation() );
      conditions.add( condition );
    }

    return conditions;
  }

  private IModelGeneralType[] getThrownTypes( IPathElement element )
  {
    if( element instanceof MethodExit ) {
      MethodExit methodExit = (MethodExit)element;
      return methodExit.getThrownTypes();
    }
    else {
      // Anything but a MethodExit reports no thrown types, so shouldCreateConditions rejects it.
      return new IModelGeneralType[] {};
    }
  }

  private boolean isMethodExitFromEnteredMethod( IFlowPathElementPointer pointerToElement )
  {
    // With no predecessor the element is not excluded, so a lone exit can still produce
    // conditions.
    if( !pointerToElement.hasPrevious() ) {
      return false;
    }

    IPathElement element = pointerToElement.getPathElement();
    IPathElement prevElement = pointerToElement.getPrevious().getPathElement();
    return element instanceof MethodExit && !( prevElement instanceof MethodEntering );
  }
}
