/*
 * Leaves a callee's frame during backward simulation, when a method entering is reached and the
 * walk returns from the called method to its caller. exit pops the MethodVariables frame pushed on
 * entry, initializes the caller's variables from it, and binds the stored argument regions back to
 * the caller's argument expressions. The frame is freed only after binding, because binding reads
 * its regions. bindParameters acts only when the popped frame will be the last one on the stack,
 * meaning simulation began inside this method. In that case it replaces the frame's stored regions
 * with the formals' current regions.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;

/**
 * Models common logic for exited method and exited method during backward simulation.
 */
public final class BackwardMethodExitingSimulator extends MethodExitingSimulator
{
  /**
   * Pops the frame that was pushed when the matching method exit was entered, so enter and exit
   * calls must stay balanced.
   */
  public void exit( MethodEntering methodEntering, ISimulationContext context )
  {
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables exitedMethodVariables =
      (MethodVariables)simulationState.getEnvironment().popCallStackVariables();

    initializeCallerVariables( methodEntering, exitedMethodVariables, BackwardSimulationDirection.INSTANCE, context );
    bindActualParameters( context, methodEntering, exitedMethodVariables );
    // Freed last, because bindActualParameters above still reads the frame's argument regions.
    exitedMethodVariables.free( context );
  }

  /**
   * Method maps formal parameters with the actual parameters.
   *
   * @param context The context of simulation.
   * @param scope Scopes which binds method parameters.
   */
  public static void bindParameters( ISimulationContext context, MethodParameterScope scope )
  {
    PathSimulationState simulationState = context.getSimulationState();
    MethodVariables methodVariables = (MethodVariables)simulationState.getEnvironment().peekCallStackVariables();

    // A stack of size one means this frame has no known caller frame below it; with any other size
    // the method returns without changes.
    boolean bExitingToUnknownCallsPoint = (simulationState.getEnvironment().getCallsStackVariables().size() == 1);
    if( !bExitingToUnknownCallsPoint ) {
      return;
    }

    // The target object region is replaced only when one was recorded, and it becomes the region
    // currently bound to this in the method's declaring type.
    Region targetObjectRegion = methodVariables.getTargetObjectRegion();
    if( targetObjectRegion != null ) {
      methodVariables.setTargetObjectRegion(
        USimulationState.getRegion( context, ThisReference.get( scope.getMethod().getDeclaringType() ) ) );
    }

    IParameter[] aFormalParameters = scope.getParameters();
    Region[] aActualParameterRegions = methodVariables.getActualParameterRegions();

    // Each stored argument region that no longer matches its formal's region is reported as
    // removed and replaced; this indexes formals by the length of the argument array.
    for( int i = 0; i < aActualParameterRegions.length; i++ ) {
      Region actualParameterRegion = USimulationState.getRegion( context, aFormalParameters[i] );
      if( !aActualParameterRegions[i].equals( actualParameterRegion ) ) {
        context.getListener().regionRemoval( aActualParameterRegions[i] );
        aActualParameterRegions[i] = actualParameterRegion;
      }
    }
  }


  /**
   * No aliases are applied on exit in the backward direction; they are handled when the callee is
   * entered.
   */
  @Override
  protected void applyAliasesInformation( ISimulationContext context, MethodVariables calledMethodVariables,
    MethodCallPathElement methodCallPathElement )
  {
    //nothing to do
  }


  /**
   * For each argument index present in both arrays, copies tracking to lvalue arguments with a
   * scalar region, then simulates assigning the argument expression to the stored region in the
   * backward direction.
   */
  private static void bindActualParameters(
    ISimulationContext context, MethodEntering methodEntering, MethodVariables exitedMethodVariables )
  {
    Region[] aActualParameterRegions = exitedMethodVariables.getActualParameterRegions();

    // A frame without argument regions has nothing to bind back.
    if( aActualParameterRegions == null ) {
      return;
    }

    ISimpleExpression[] aActualParameters = methodEntering.getMethodCall().getParameters();
    int length = Math.min( aActualParameters.length, aActualParameterRegions.length );

    for( int i = 0; i < length; i++ ) {
      ISimpleExpression parameterValue = aActualParameters[i];
      if( parameterValue instanceof ILValue ) {
        Region actualParameterRegion = USimulationState.getRegion( context, (ILValue)parameterValue );
        if( actualParameterRegion instanceof ScalarRegion ) {
          context.getListener().copyTracking( aActualParameterRegions[i], actualParameterRegion );
        }
      }

      // The assignment is simulated for every argument, lvalue or not, so constraints gathered on
      // the stored region flow back into the caller's expression.
      IAssignmentSimulator assignSimulator = USimulationState.processRhsSimpleExpression( context, parameterValue );
      assignSimulator.simulate( context, aActualParameterRegions[i], BackwardSimulationDirection.INSTANCE );
    }
  }

  /**
   * Unique instance of <code>BackwardMethodExitingSimulator</code>.
   */
  public static final BackwardMethodExitingSimulator INSTANCE = new BackwardMethodExitingSimulator();

  /**
   * No instances of this class should be created.
   */
  private BackwardMethodExitingSimulator()
  {
  }
}
