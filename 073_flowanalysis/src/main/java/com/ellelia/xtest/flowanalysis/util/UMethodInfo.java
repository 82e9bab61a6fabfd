/*
 * Reads method contracts from the method info provider and applies them to the simulation state.
 * Descriptors are fetched per aspect, for return non-null and parameter non-null. A missing
 * descriptor becomes UMethodDescriptor.EMPTY_DESCRIPTOR, so callers never get null back.
 * getMethodCfg returns a method's CFG only when exactly one is registered.
 */
package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.UMethodDescriptor;

public final class UMethodInfo {

  /**
   * Private constructor: the class holds only static helpers.
   */
  private UMethodInfo() {

  }


  /**
   * Precondition: returnedRegion must be a ScalarRegion whenever the return contract applies, or
   * the cast below throws ClassCastException.
   */
  public static void applyResultNotNullContract( ISimulationContext context, MethodCallPathElement methodCallPathElement, Region returnedRegion ) {
    IMethodDescriptor descriptor = getMethodDescriptor (
      methodCallPathElement, ModelAspectId.RETURN_NON_NULL, context.getGuide().getMethodInfoProvider() );

    if( descriptor.getReturnedValueDescriptor().isAffected() ) {
      USimulationState.initializeReference( context, (ScalarRegion)returnedRegion, false );
    }
  }


  /**
   * Reads the actual parameter regions from the top frame of the call stack, so the called
   * method's variables must already be pushed.
   */
  public static void applyParametersNonNullContract( PathSimulationState simulationState, ISimulationContext context, MethodCallPathElement methodCallPathElement ) {
    IMethodDescriptor nonNullDescriptor = getMethodDescriptor (
      methodCallPathElement, ModelAspectId.PARAMETER_NON_NULL, context.getGuide().getMethodInfoProvider() );

    IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
    Region[] actualParameterRegions = variables.getActualParameterRegions();
    // Parameter i of the descriptor is paired with actual parameter region i.
    for( int i = 0; i < actualParameterRegions.length; i++ ) {
      if( nonNullDescriptor.getParameterDescriptor( i ).isAffected() &&
          actualParameterRegions[i] instanceof ScalarRegion ) {
        ScalarRegion actualParameterRegion = (ScalarRegion)actualParameterRegions[i];
        if( !actualParameterRegion.getType().isPrimitive() ) {
          USimulationState.initializeReference( context, actualParameterRegion, true );
        }
      }
    }
  }


  /**
   * When the path element has no target method, the target of its underlying method call is used
   * instead.
   */
  public static IMethodDescriptor getMethodDescriptor( MethodCallPathElement methodCallPathElement, ModelAspectId aspect, IMethodInfoProvider methodInfoProvider ) {
    IModelMethod targetMethod = methodCallPathElement.getTargetMethod();
    if( targetMethod == null ) {
      targetMethod = methodCallPathElement.getMethodCall().getTargetMethod();
    }

    return getMethodDescriptor( methodInfoProvider, targetMethod, aspect );
  }


  /**
   * Returns null unless exactly one CFG is associated; for example, zero or two CFGs both give
   * null, with a debug message when verbose logging is on.
   */
  public static IMethodCfg getMethodCfg( IMethodInfoProvider methodInfoProvider, IModelMethod method ) {
    IMethodInfo methodInfo = methodInfoProvider.getMethodInfo( method );
    IMethodCfg[] cfgs = methodInfo.getCfgs();
    if( cfgs.length != 1 ) {
      if( FALoggingOptions.INSTANCE.isDebugVerboseLogging() ) {
        // The message is passed as a supplier, so the string is only built if the logger uses it.
        Logger.INSTANCE.debug(
          () -> "Not 1, but " + cfgs.length + " CFGs are associated with method: "
                + UModelMethod.getFullMethodName( method, true ) + IStringConstants.LINE_SEPARATOR
                + "\t" + "method.toString(): " + method + IStringConstants.LINE_SEPARATOR
                + "\t" + "IMethodInfo class: " + methodInfo.getClass().getName() );
      }
      return null;
    }

    return cfgs[0];
  }


  private static IMethodDescriptor getMethodDescriptor( IMethodInfoProvider methodInfoProvider, IModelMethod method, ModelAspectId aspect ) {
    // The provider returns a generic model property, so it is cast to the descriptor type for this
    // aspect.
    IMethodDescriptor result = (IMethodDescriptor)methodInfoProvider.getModelProperty( method, aspect );
    if( result != null ) {
      return result;
    }

    return UMethodDescriptor.EMPTY_DESCRIPTOR;
  }

}
