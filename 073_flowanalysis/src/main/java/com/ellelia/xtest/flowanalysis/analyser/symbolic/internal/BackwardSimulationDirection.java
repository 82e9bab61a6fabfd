/*
 * Drives symbolic simulation along a flow path walked from its end toward its start, as a
 * stateless singleton reached through INSTANCE. Because the walk runs backward, method entering
 * elements count as exits, method exits count as entries, and simulation starts at the violation's
 * end pointer. Assignments act as constraints: rather than overwriting a region, the assigned
 * value is equated with the value that later code already expected there, and a region with no
 * expected value imposes nothing. Value providers are pushed down through structure fields and
 * array element regions to scalars. Scope changes walk the enclosing scope chain outward, ending
 * scopes and binding method parameters as they are passed.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulatorExtension;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BackwardMethodExitingSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.ScopeBoundaryExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.UStringsSimulation;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelField;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Direction actions responsible for backward simulation. It use <code>BackwardMethodExitingSimulator</code> to handle
 * result of execution of called method
 */
public final class BackwardSimulationDirection extends SimulationDirection {

  /**
   * Since it's singleton external instantiation is prohibited
   */
  private BackwardSimulationDirection() {
    // do nothing
  }

  /**
   * Walking backward, a MethodEntering element is where the simulation leaves the method body, so
   * it is reported as the exit.
   */
  @Override
  public boolean isMethodExiting( IPathElement pathElement ) {
    return pathElement instanceof MethodEntering;
  }

  /**
   * Mirror of isMethodExiting: a MethodExit is the first element of a called method met on a
   * backward walk.
   */
  @Override
  public boolean isMethodEntering( IPathElement pathElement ) {
    return pathElement instanceof MethodExit;
  }

  @Override
  public PathDirection getPathDirection() {
    return PathDirection.BACKWARD;
  }

  @Override
  public PerformanceMeter getPerformanceMeter() {
    return UProfiler.getMeter( "Backward simulation" ); //$NON-NLS-1$
  }

  /**
   * Backward simulation starts from the end of the violation path, not its start.
   */
  @Override
  public IFlowPathElementPointer getFirstSignificantElement( IViolation violation ) {
    return violation.getEnd();
  }

  /**
   * Returns true when the region holds no value yet, meaning nothing downstream constrains it;
   * otherwise equates the assigned value with the held value and returns false.
   */
  @Override
  public boolean executeNewValueAssignment( ISimulationContext context, Value value, Region region ) {
    SimulationState st = context.getSimulationState();
    Value currentValue = st.getValue( region );
    // A null value means no later element read the region, so the assignment adds no constraint.
    if( currentValue == null ) {
      return true;
    }
    // A string constant is matched against the contents of the array the region refers to, not the
    // reference itself; if that array holds nothing yet, the assignment is again unconstrained.
    if( value instanceof StringConstant ) {
      Value array = st.getValue( region );
      Region target = st.getReferenceTarget( array );
      if( target instanceof ArrayRegion ) {
        currentValue = st.getValue( target );
        if( currentValue == null ) {
          return true;
        }
      }
    }
    USimulationStateMerging.setEquals( value, currentValue, context );
    return false;
  }

  @Override
  public void executeUnknownValueAssignment( ISimulationContext context, UnknownTypedValue value, Region region ) {
    // Only the listener is told, with a null value; the region's expected value is left as it is,
    // so an unknown assignment adds no constraint.
    context.getListener().regionAssignment( region, null, RegionAssignmentInfo.getOrCreate( 0L ) );
  }

  /**
   * Dispatches on the region kind: structures spread the provider over their fields, scalars
   * either receive a provider value or, for array references, hand the provider to every element
   * region.
   */
  @Override
  public void executeValueProviderAssignment( ISimulationContext context, final IValueProvider valueProvider,
      Region region ) {
    final ISimulationContext finalContext = context;
    final Region targetRegion = region;
    region.accept( new IRegionVisitor() {

      @Override
      public void visitStructureRegion( StructureRegion structureRegion ) {
        executeValueProviderAssignment( finalContext, valueProvider, structureRegion, null, false );
      }

      @Override
      public void visitScalarRegion( ScalarRegion region ) {
        IModelGeneralType type = region.getType();
        // The array branch runs only for the region originally passed in; element regions reached
        // through recursion become the new target region of their own call.
        if( targetRegion == region && type.isArray() ) {
          PathSimulationState st = context.getSimulationState();
          Region reference = USimulationStateReading.getReferenceTarget( st, region );
          Value value = st.getValue( reference );
          //If array don't store StringConstant - put there "".
          StringConstant empty = UStringsSimulation.getEmptyString( context.getLanguageDialect() );
          // The empty string of the current dialect is used only when the dialect defines one;
          // with null the array is left unconstrained.
          if( !( value instanceof StringConstant ) && empty != null ) {
            USimulationStateMerging.setEquals( value, empty, context );
          }
          ArrayRegion arrayRegion = st.getArrayReferenceTarget( context, type.getComponentType(),
              type, region );
          arrayRegion.setValueProvider( valueProvider );
          // Only an array region with no value yet gets the empty string; an existing expected
          // value is kept.
          if( st.getValue( arrayRegion ) == null && empty != null ) {
            st.setValue( arrayRegion, empty );
          }
          // Iterates over a copy so that the loop is unaffected if the recursive assignments
          // change the array's sub-region collection.
          Collection<Region> copy = new ArrayList<Region>( arrayRegion.getSubRegions() );
          for( Region r : copy ) {
            if( r != null ) {
              executeValueProviderAssignment( finalContext, valueProvider, r );
            }
          }
        } else {
          // For a non-array scalar the provider yields a value of the region's type, which is
          // equated with the expected value and then reported to the listener.
          Value newValue = USimulationState.getValue( valueProvider, type );
          executeNewValueAssignment( finalContext, newValue, region );
          finalContext.getListener().regionAssignment( region, newValue, RegionAssignmentInfo.getOrCreate( 0L ) );
        }
      }

      @Override
      public void visitArrayRegion( ArrayRegion arrayRegion ) {
        // Array regions are reached through the scalar reference branch above; receiving one
        // directly as the target is rejected.
        throw new UnsupportedOperationException();
      }
    } );
  }

  /**
   * Assigns the provider to each selected field region in turn, which recurses through the region
   * visitor above.
   */
  @Override
  public void executeValueProviderAssignment( ISimulationContext context, IValueProvider valueProvider,
      StructureRegion locationRegion, IModelType assignedFieldsProvider, boolean bInitializedNotUsedFields ) {
    IModelType structureType = locationRegion.getType().getDefined();

    Collection<IModelField> fieldKeys;
    // With bInitializedNotUsedFields and a resolved type, every instance field of the type is
    // covered, including fields no sub-region exists for yet; otherwise only fields that already
    // have sub-regions are visited.
    if( bInitializedNotUsedFields && structureType != null ) {
      fieldKeys = UModelField.getAllInstanceFields( structureType );
    } else {
      fieldKeys = locationRegion.getSubRegionKeys();
    }
    for( IModelField fieldKey : fieldKeys ) {
      // only assign the region for field that is assigned in current block
      if( (assignedFieldsProvider == null || containsField( assignedFieldsProvider, fieldKey )) ) {
        Region fieldRegion = locationRegion.getFieldRegion( fieldKey );
        executeValueProviderAssignment( context, valueProvider, fieldRegion );
      }
    }
  }

  @Override
  public void executeValueCopying( ISimulationContext context, Region from, Region to ) {
    // Backward copying equates the two regions instead of moving a value, because either side may
    // already carry an expected value.
    USimulationStateMerging.setEquals( context, from, to, false );
  }

  @Override
  public IPathElementVisitor createPathElementExecutor( PathElementSimulator pathElementSimulator ) {
    // Instantiates the simulator's inner backward executor, so element visits share that
    // simulator's state.
    return pathElementSimulator.new BackwardPathElementExecutor();
  }

  @Override
  public void updateRuleState( SimulationBasedRuleEnforcer.RuleState ruleState, FlowPath violationPath ) {
    //nothing to do here
  }

  @Override
  protected void equateFormalAndActualParameter( ISimulationContext context,
      MethodVariables callerMethodVariables, ISimpleLValue parameter, Region actualParameterRegion ) {
    //in backward simulation we have no coercion. Formal param will have the type of actual param
    callerMethodVariables.setRegion( parameter, actualParameterRegion );
  }

  /**
   * The first element of a backward path is not executed.
   */
  @Override
  public boolean executeInitialElement() {
    return false;
  }

  @Override
  public void updateSimulationContextForEnteredScope( ISimulationContext context, IPathElement newElement,
      ISimulatorExtension simulatorExtension ) {

    // Parameter scopes of an entered method are bound when the walk reaches them through
    // visitScopeStart, so nothing is done here.
    if( newElement instanceof MethodEntering ) {
      // backward simulator deals with parameter scope itself
      return;
    }

    PathSimulationState simulationState = context.getSimulationState();
    ScopeVariables lastScope = ( (MethodVariables)simulationState.getEnvironment().peekCallStackVariables() )
        .getLastVariableScope();
    // No active variable scope in the current frame means there is nothing to close.
    if( lastScope == null ) {
      return;
    }

    VariableVisibilityScope newScope = UPathElement.getElementScope( newElement );

    VariableVisibilityScope curScope = lastScope.getScope();
    // Climbs from the innermost active scope outward, ending each scope until reaching the scope
    // of the new element. Example: chain B inside A inside method parameters, new element in A: B
    // is ended, then A matches and the loop stops. A null new scope ends the whole chain.
    while( curScope != null ) {
      if( newScope == null || !newScope.equals( curScope ) ) {
        // Parameter binding needs the simulation state prepared for the new element's CFG, so the
        // state is updated first.
        if( curScope instanceof MethodParameterScope ) {
          // update the simulator with new scope before we call visitScopeStart 
          simulatorExtension.updateSimulationStateForCfg( simulationState, newElement.getCfgElement().getCfg() );
        }
        visitScopeStart( context, curScope );
        // for lambda, current variableScope is the next scope of MethodParameterScope, we don't need to go futher
        if( curScope instanceof MethodParameterScope && UFlags.isLambdaMethod( curScope.getMethod().getFlags() ) ) {
          break;
        }
      } else {
        break;
      }
      curScope = curScope.getEnclosingScope();
    }

  }

  /**
   * @param context simulation context
   * @param scope scope to start
   */
  public static void visitScopeStart( ISimulationContext context, VariableVisibilityScope scope ) {
    // In backward order the start of a scope is where its variables stop existing, so the scope is
    // ended after any parameter binding.
    if( scope instanceof MethodParameterScope ) {
      BackwardMethodExitingSimulator.bindParameters( context, ( (MethodParameterScope)scope ) );

    }
    ScopeBoundaryExecutor.endScope( context, scope );
  }

  @Override
  public boolean shouldntBePreprocessed( IPathElement element ) {
    // Definition elements are excluded from preprocessing in this direction.
    return element instanceof IDefinition;
  }

  /**
   * Puts a fresh unknown value in the destination region and returns it paired with the previous
   * destination value, so the value before the element is unconstrained while the old one stays
   * available to the caller.
   */
  @Override
  public Value[] calculateReplacementOperands( AbstractSimulationState simulationState, ArrayRegion destinationRegion,
      Value destination ) {
    Value newDestination = simulationState.createUnknownValue();
    simulationState.setValue( destinationRegion, newDestination );
    return new Value[] { newDestination, destination };
  }

  /**
   * Single shared instance; the private constructor prevents others.
   */
  public static final SimulationDirection INSTANCE = new BackwardSimulationDirection();
}
