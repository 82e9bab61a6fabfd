package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.DoesnotImplementTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ImplementsTypeRefinement;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.TypeConflictException;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IMemberPointerGeneralType;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;

/**
 * Handles method called event that acts similar to assignment.
 * It is responsible for creating 'this' reference object.
 */
public abstract class MethodEnteringSimulator extends MethodSimulator
{
  protected MethodEnteringSimulator()
  {
  }

//////////////////////////////////////////////////////////////////////
// Inquiry
//////////////////////////////////////////////////////////////////////

  /**
   * If target object in method call (which is represented by given method call path element)
   * is variable it gets type information about that variable.
   * 
   * @param context is simulation context
   * @param mcpe is given method path element
   * @param targetObjectRegion is given object region
   */
  public static void initializeTargetObjectReference( ISimulationContext context,
                                                      MethodCallPathElement mcpe,
                                                      ScalarRegion targetObjectRegion )
  {
    IMethodCall methodCall = mcpe.getMethodCall();
    ITyped targetObject = methodCall.getTargetObject();

    // Static calls without a target object get no type refinement.
    if( targetObject == null ) {
      return;
    }

    // A reference constant already has a fixed type, so there is nothing to refine.
    if( UConstant.isReferenceConstant( targetObject ) ) {
      return;
    }

    Value targetObjectValue = USimulationState.getRegionValue( context, targetObjectRegion );

    // The region may hold a constant even when the target expression is not one.
    if( UConstant.isReferenceConstant( targetObjectValue ) ) {
      return;
    }

    RefineableGeneralType type = USimulationState.getRefineableTypeForThisReference( context,
                                                                                     methodCall.getTargetMethod(),
                                                                                     targetObjectRegion,
                                                                                     targetObjectValue );

    IModelMethod targetMethod = mcpe.getTargetMethod();

    if( type != null ) {
      PathSimulationState state = context.getSimulationState();

      // Each type denied on this path becomes a "does not implement" restriction on the target.
      Collection<IModelType> types = state.getDeniedTypes();

      if( types != null ) {
        for( IModelType deniedType : types ) {
          Modifications.apply( context, new DoesnotImplementTypeRefinement( type, deniedType.toGeneralType() ) );
        }
      }

      if( targetMethod != null ) {
        IModelGeneralType declaringType = targetMethod.getDeclaringType().toGeneralType();
        // Member-pointer declaring types are not added as "implements" restrictions.
        if( !(declaringType instanceof IMemberPointerGeneralType) ) {
          Modifications.apply( context, new ImplementsTypeRefinement( type, declaringType ) );
        }
      }
      else {
        // Without a target method the type must not already be defined
        if( type.getSimpleType() != null ) {
          // Without a target method, a type that is already defined conflicts with the call, so
          // the conflict is thrown instead of being ignored.
          IModelType methodType = type.getSimpleType().getDefined();
          if( methodType != null ) {
            throw TypeConflictException.createCanntBeNotType1BecauseItIsType2( methodCall, methodType );
          }
        }
      }
    }
  }

  /**
   * Gets target region.
   * 
   * @param context is simulation context
   * @param targetObject is target object with type information
   * @return target region
   */
  public static ScalarRegion getTargetObjectRegion( ISimulationContext context, ITyped targetObject )
  {
    if( targetObject == null ) {
      return null;
    }
    return USimulationState.getReferenceRegion( targetObject, context );
  }
}
