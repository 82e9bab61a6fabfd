package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateMerging;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Collection;

/**
 * Handles method-goingout event that acts similar to assignment.
 * It is responsible for updating alias information and propagating values from
 * this reference.
 */
public abstract class MethodExitingSimulator extends MethodSimulator
{
  protected MethodExitingSimulator()
  {
  }

//////////////////////////////////////////////////////////////////////
// Inquiry
//////////////////////////////////////////////////////////////////////

  /**
   * Initializes environment and vars with target object.
   * 
   * @param methodCall is given method
   * @param variables is given method context
   * @param direction is simulation direction
   * @param context is simulation context
   */
  protected void initializeCallerVariables( MethodCallPathElement methodCall,
                                            MethodVariables variables,
                                            SimulationDirection direction,
                                            ISimulationContext context )
  {
    PathSimulationState simulationState = context.getSimulationState();
    Environment environment = simulationState.getEnvironment();

    // Caller variables are built only when the call stack is empty; otherwise the caller frame
    // already exists and is reused.
    if( !environment.getCallsStackVariables().isEmpty() ) {
      return;
    }

    ScalarRegion calledTargetObjectRegion = (ScalarRegion)variables.getTargetObjectRegion();

    IMethodCall mc = methodCall.getMethodCall();
    ITyped targetObject = mc.getTargetObject();

    Region callerTargetObjectRegion = null;
    if( targetObject instanceof ThisReference ) {
      /*
       * Use the same target object region from previous method context
       * when current expression is calling method on 'this' reference.
       */
      callerTargetObjectRegion = calledTargetObjectRegion;
    }
    // This stays null unless the call is made on 'this', so the caller gets a target region only
    // in that case.
    Region hasTargetRegion = callerTargetObjectRegion;

    MethodVariables callerVariables = direction.createMethodVariables( context,
                                                                       methodCall,
                                                                       false,
                                                                       hasTargetRegion );
    // The caller frame must be pushed before aliases are applied and targets merged, because both
    // resolve regions through the current frame.
    environment.pushCallStackVariables( callerVariables );

    applyAliasesInformation( context, variables, methodCall );

    // Only an lvalue target has a caller-side region that can receive the callee's 'this' value.
    if( !(targetObject instanceof ILValue) ) {
      return;
    }

    if( calledTargetObjectRegion == null ) {
      return;
    }

    Value calledTargetObjectValue = simulationState.getValue( calledTargetObjectRegion );

    refineTargetObjectType( context, calledTargetObjectValue, targetObject,
                            methodCall.getTargetMethod(),
                            calledTargetObjectRegion,
                            methodCall.getMethodCall().getTargetMethod(), mc.getCfg() );

    mergeTargets( context, (ILValue)targetObject, calledTargetObjectRegion,
                  calledTargetObjectValue );
  }

  /**
   * Apply alias relationships by updating alias information.
   * 
   * @param context is simulation context
   * @param variables is method variables from previous method
   * @param methodCall is method call to previous method
   */
  protected abstract void applyAliasesInformation( ISimulationContext context,
                                                   MethodVariables variables,
                                                   MethodCallPathElement methodCall );

//////////////////////////////////////////////////////////////////////
// Non-Public Methods
//////////////////////////////////////////////////////////////////////

  /**
   * Merges targets.
   * 
   * @param context is given simulation context
   * @param targetObject is given target object
   * @param calledTargetObjectRegion is given region
   * @param calledTargetObjectValue is value of given region
   */
  private static void mergeTargets( ISimulationContext context,
                                    ILValue targetObject,
                                    Region calledTargetObjectRegion,
                                    Value calledTargetObjectValue )
  {
    PathSimulationState state = context.getSimulationState();

    Region targetObjectRegion = USimulationState.getRegion( context, targetObject );

    if( !(targetObjectRegion instanceof ScalarRegion) ) {
      Value targetReference = state.createReference( targetObjectRegion );
      USimulationStateMerging.setEquals( targetReference, calledTargetObjectValue, context );
      return;
    }

    ScalarRegion calledTargetObjectScalarRegion = (ScalarRegion)targetObjectRegion;
    // If the caller region already holds a value, the two regions are unified rather than
    // overwritten, so earlier facts are kept.
    if( state.getValue( calledTargetObjectScalarRegion ) != null ) {
      USimulationStateMerging.setEquals( context, calledTargetObjectRegion,
                                         calledTargetObjectScalarRegion, false );
      return;
    }

    // For an empty region, the callee's value is copied in and the listener moves tracking from
    // the callee region.
    state.setValue( calledTargetObjectScalarRegion, calledTargetObjectValue );
    context.getListener().copyTracking( calledTargetObjectRegion, calledTargetObjectScalarRegion );
  }

  /**
   * Refines type information for target object.
   * 
   * @param context is given simulation context
   * @param thisReferenceValue is value of the called target object region
   * @param targetObject is given target object
   * @param exitingFrom is target method of the method call path element
   * @param calledTargetObjectRegion is given region
   * @param method is method where object exists
   * @param mc is cfg of the method call
   */
  private static void refineTargetObjectType( ISimulationContext context,
                                              Value thisReferenceValue,
                                              ITyped targetObject,
                                              IModelMethod exitingFrom,
                                              ScalarRegion calledTargetObjectRegion,
                                              IModelMethod method,
                                              IMethodCfg mc )
  {
    // Add refined type information
    RefineableGeneralType calledTargetObjectType;

    calledTargetObjectType = USimulationState.getRefineableTypeForThisReference( context,
                                                                                 method,
                                                                                 calledTargetObjectRegion,
                                                                                 thisReferenceValue );

    if( calledTargetObjectType == null ) {
      return;
    }

    PathSimulationState state = context.getSimulationState();

    // Set assignable type
    IModelGeneralType calledTargetObjType;
    calledTargetObjType = targetObject.getType();
    // The static type of the caller's target expression adds a lower bound on the object's type.
    IModelType calledTargetSimpleType = UModelGeneralType.getTargetSimpleType( calledTargetObjType );

    /*
     * Add type refinement constraint depending on assigned type
     */
    if( calledTargetSimpleType != null ) {
      Modifications.apply( context,
                           new ImplementsTypeRefinement( calledTargetObjectType,
                                                         calledTargetSimpleType.toGeneralType() ) );
    }

    /*
     * Exiting from a method refines the object with its declaring type
     */
    if( exitingFrom != null ) {
      Modifications.apply( context,
                           new ImplementsTypeRefinement( calledTargetObjectType,
                                                         exitingFrom.getDeclaringType().toGeneralType() ) );
    }

    Collection<IModelType> types = state.getDeniedTypes();

    if( types != null ) {
      for( IModelType deniedType : types ) {
        Modifications.apply( context, new DoesnotImplementTypeRefinement( calledTargetObjectType,
                                                                          deniedType.toGeneralType() ) );
      }
    }

    // Leaving a constructor fixes the object's exact type to the constructor's declaring class.
    if( UFlags.isConstructor( method.getFlags() ) ) {

      // A constructor called on 'this' from another constructor, such as a super or this call,
      // leaves the type open, because a subclass constructor may still be running.
      if( targetObject instanceof ThisReference &&
          UFlags.isConstructor( mc.getMethod().getFlags() ) ) {
        /*
         * Do not refine 'this' reference with defined constructor -
         * just leave it as 'can be defined constructor'.
         */
        return;
      }

      calledTargetObjectType.getSimpleType().setDefined( method.getDeclaringType() );
      return;
    }
  }
}
