/*
 * Simulates leaving a called method during forward symbolic simulation. exit pops the callee's
 * variables from the environment's call stack and lets the base class set up caller variables. It
 * then copies the returned region into the variable the call defines and, for a constructor that
 * threw, deletes the pointer held in a temporary target; the callee variables are freed last.
 * applyAliasesInformation runs inside a detached-simulation bracket of the listener: it copies
 * tracking between argument regions, simulates parameter alias assignments, then binds each
 * argument to its parameter region. The class has one shared instance, INSTANCE.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.AliasDefinitionsFinder;
import com.ellelia.xtest.flowanalysis.util.UMethodInfo;
import com.ellelia.xtest.language.api.UFlags;

/**
 * Supports forward simulation.
 */
public final class ForwardMethodExitingSimulator extends MethodExitingSimulator {

  /**
   * Private so that INSTANCE is the only object of this class.
   */
  private ForwardMethodExitingSimulator() {
    // singleton
  }

  public void exit( MethodExit methodExit, ISimulationContext simulationContext ) {
    PathSimulationState simulationState = simulationContext.getSimulationState();

    // Removes the callee's variables from the call stack first; they stay usable through this
    // local until free runs at the end of exit.
    MethodVariables internalMethodVariables = (MethodVariables)simulationState.getEnvironment().popCallStackVariables();

    IMethodCall methodCall = methodExit.getMethodCall();

    initializeCallerVariables( methodExit, internalMethodVariables, ForwardSimulationDirection.INSTANCE,
      simulationContext );

    // Does nothing unless the exit defines a variable in the caller.
    processDefinitionPart( methodExit, simulationContext, internalMethodVariables );

    // Only a constructor call that ends by throwing, and whose target object is a
    // TemporaryVariable, has its pointer deleted; every other target keeps its object.
    if( UPathElement.isThrowingException( methodExit )
      && UFlags.isConstructor( methodCall.getTargetMethod().getFlags() ) ) {
      ITyped methodTarget = methodCall.getTargetObject();
      if( methodTarget instanceof TemporaryVariable ) {
        deletePointer( simulationContext, (ILValue)methodTarget );
      }
    }

    // Must stay last, because the steps above still read the callee's returned and
    // actual-parameter regions.
    internalMethodVariables.free( simulationContext );
  }

  /**
   * The reference target is looked up and reported to the listener as deallocated before
   * removeReferenceTarget drops it from the state.
   */
  private static void deletePointer( ISimulationContext simulationContext, ILValue deletedPointer ) {
    SimulationState simulationState = simulationContext.getSimulationState();

    Value pointerValue = USimulationState.getValue( simulationContext, deletedPointer );

    simulationContext.getListener().deallocation( simulationState.getReferenceTarget( pointerValue ) );
    simulationState.removeReferenceTarget( simulationContext, pointerValue );
  }

  private static void bindActualParameters(
    ISimulationContext simulationContext,
    MethodCallPathElement methodCallPathElement,
    MethodVariables internalMethodVariables ) {

    Region[] aActualParameterRegions = internalMethodVariables.getActualParameterRegions();
    ISimpleExpression[] aActualParameters = methodCallPathElement.getMethodCall().getParameters();

    // Pairs only as many entries as the shorter array holds; with 3 parameter regions and 2
    // arguments, only indexes 0 and 1 are bound and the third region is left alone.
    int iMinLength = (Math.min( aActualParameterRegions.length, aActualParameters.length ));
    for( int i = 0; i < iMinLength; ++i ) {
      ISimpleExpression parameterValue = aActualParameters[i];

      // An lvalue argument has its own region, so the two regions are equated region to region;
      // any other expression, such as a constant, is evaluated to a Value and equated with the
      // value of the parameter region.
      if( parameterValue instanceof ILValue ) {
        Region actualParameterRegion = USimulationState.getRegion( simulationContext, (ILValue)parameterValue );
        USimulationStateMerging.setEquals( simulationContext, aActualParameterRegions[i], actualParameterRegion, true );
      } else {
        Value actualParameterValue = USimulationState.getValue( simulationContext, parameterValue );
        USimulationStateMerging.setEquals( USimulationState.getRegionValue( simulationContext, aActualParameterRegions[i] ),
          actualParameterValue, simulationContext );
      }
    }
  }

  protected void applyAliasesInformation( ISimulationContext simulationContext,
    MethodVariables internalMethodVariables,
    MethodCallPathElement methodCallPathElement ) {
    // The matching postDetachedSimulation sits in finally, so the listener's pre and post calls
    // stay paired even when a step below throws.
    simulationContext.getListener().preDetachedSimulation();
    try {
      IMethodCall methodCall = methodCallPathElement.getMethodCall();

      propagateToActualParameters( simulationContext, internalMethodVariables, methodCall );

      IDefinition[] aParameterAliasDefinitions = AliasDefinitionsFinder.INSTANCE.getParameterAliasDefinitions( methodCall );

      for( IDefinition aParameterAliasDefinition : aParameterAliasDefinitions ) {

        ILValue[] definedVariables = aParameterAliasDefinition.getDefinedVariables();

        // this is used for binding outer reference with inner reference
        UDefinitionSimulator.simulateAliasAssignment( simulationContext, definedVariables, aParameterAliasDefinition );
      }

      // Runs after the alias assignments, so the binding sees the outer and inner references
      // already linked.
      bindActualParameters( simulationContext, methodCallPathElement, internalMethodVariables );
    } finally {
      simulationContext.getListener().postDetachedSimulation();
    }
  }

  /**
   * Only lvalue arguments take part, since a constant or other non-lvalue argument has no region
   * to share tracking with; the loop is bounded by the shorter array, as in bindActualParameters.
   */
  private static void propagateToActualParameters(
    ISimulationContext simulationContext,
    MethodVariables internalMethodVariables,
    IMethodCall methodCall ) {
    Region[] aActualParameterRegions = internalMethodVariables.getActualParameterRegions();
    ISimpleExpression[] aActualParameters = methodCall.getParameters();

    int iMinLength = (Math.min( aActualParameterRegions.length, aActualParameters.length ));
    for( int i = 0; i < iMinLength; ++i ) {
      ISimpleExpression parameterValue = aActualParameters[i];

      if( parameterValue instanceof ILValue ) {
        Region actualParameterRegion = USimulationState.getRegion( simulationContext, (ILValue)parameterValue );
        simulationContext.getListener().copyTracking( aActualParameterRegions[i], actualParameterRegion );
      }
    }
  }

  private static void processDefinitionPart( MethodExit methodExit,
    ISimulationContext simulationContext,
    MethodVariables internalMethodVariables ) {
    ILValue definedVariable = methodExit.getDefinedVariable();
    if( definedVariable == null ) {
      return;
    }

    Region returnedRegion = internalMethodVariables.getReturnedRegion();

    // The not-null result contract is applied before the null check below, so it runs even when
    // the callee left no returned region.
    UMethodInfo.applyResultNotNullContract( simulationContext, methodExit, returnedRegion );

    if( returnedRegion == null ) {
      return;
    }

    Region definedRegion = USimulationState.getRegion( simulationContext, definedVariable );

    if( returnedRegion instanceof ScalarRegion ) {
      // force creating new UnknownValue for returned region
      USimulationState.getRegionValue( simulationContext, returnedRegion );
    }

    // Copies the callee's returned value into the caller's defined variable in the forward
    // direction.
    USimulationState.copyValue( simulationContext, returnedRegion, definedRegion, ForwardSimulationDirection.INSTANCE );
  }

  public static final ForwardMethodExitingSimulator INSTANCE = new ForwardMethodExitingSimulator();
}
