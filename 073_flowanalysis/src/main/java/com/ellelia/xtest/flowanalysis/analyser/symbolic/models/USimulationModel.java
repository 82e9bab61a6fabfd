/*
 * Runs the simulation model attached to a called method in place of simulating its body. The
 * descriptor is looked up as the SIMULATION model property of the target method. Its operator
 * selects a singleton processor, which turns the descriptor into an assignment simulator. That
 * simulator is then applied to a region from the top call-stack frame: the target object for a
 * constructor, the returned region otherwise. Any failure during processing is caught, and it is
 * logged only when the context runs in the forward direction.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.models;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ConvertionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.EqualsMethodProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ReplacementProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.SetMethodProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.StringComparisonProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.strings.ZeroTerminatedStringLengthProcessor;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.ModelOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ModelAspectId;

/**
 * Utility class for Simulation Model related operations.
 */
public final class USimulationModel {

  private USimulationModel() {
  }

  /**
   * Tells whether there is a Simulation Model assigned to the given METHOD_CALL_ELEMENT, in the context of the given
   * METHOD_INFO_PROVIDER.
   */
  public static boolean hasSimulationModel(
      MethodCallPathElement methodCallElement,
      IMethodInfoProvider methodInfoProvider) {
    // A null target method yields no descriptor, so calls with no resolved target report false.
    return getSimulationModelDescriptor(methodCallElement.getTargetMethod(), methodInfoProvider) != null;
  }

  /**
   * Tries to process associated Simulation Model (if any) for the provided METHOD_CALL_ELEMENT. Returns whether the
   * operation can be accomplished or not.
   */
  public static boolean processSimulationModel(
      MethodCallPathElement methodCallElement,
      ISimulationContext context ) {
    // The lookup goes through the provider held by the context's guide, the same source
    // hasSimulationModel uses when given that provider.
    final SimulationModelDescriptor descriptor =
        getSimulationModelDescriptor( methodCallElement.getTargetMethod(), context.getGuide().getMethodInfoProvider() );
    final IModelMethod method = methodCallElement.getTargetMethod();
    // True means only that a descriptor exists: simulateModel swallows its own failures, so a
    // model that throws still returns true here.
    if( descriptor != null ) {
      simulateModel( descriptor, context, method );
      return true;
    }
    return false;
  }

  /**
   * Each exception from processor selection, processing or simulation is caught below, including
   * an UnsupportedOperationException for an unmapped operator, so callers never see it.
   */
  private static void simulateModel(
      SimulationModelDescriptor descriptor,
      ISimulationContext context,
      IModelMethod method ) {
    try {
      final IModelProcessor processor = getSimulationProcessor( descriptor.getOperator(), method );
      final IAssignmentSimulator assignSimulator = processor.process( descriptor, context );

      final PathSimulationState simulationState = context.getSimulationState();
      // The region is read from the frame on top of the call stack; constructors write into the
      // object being built, and other models write into the returned value.
      Region targetRegion =
          descriptor.isConstructor()
              ? simulationState.getEnvironment().peekCallStackVariables().getTargetObjectRegion()
              : simulationState.getEnvironment().peekCallStackVariables().getReturnedRegion();
      // When the frame supplies no region, the processor has still run, but no assignment is
      // simulated.
      if( targetRegion != null ) {
        assignSimulator.simulate( context, targetRegion, context.getDirection() );
      }
    }
    catch( Throwable t ) {
      // report failures only in the forward simulation stage
      if( context.getDirection() instanceof ForwardSimulationDirection ) {
        // record warning
        Logger.INSTANCE.warn( "Cannot simulate model (" + descriptor.getOperator() + ")", t );
      }
    }
  }

  private static SimulationModelDescriptor getSimulationModelDescriptor(
      IModelMethod targetMethod,
      IMethodInfoProvider methodInfoProvider) {
    if( targetMethod == null ) {
      return null;
    }
    // The stored property is cast unchecked; because this runs before the try in simulateModel, a
    // property of another type would raise ClassCastException to the caller.
    return (SimulationModelDescriptor)methodInfoProvider.getModelProperty( targetMethod, ModelAspectId.SIMULATION );
  }

  /**
   * Operators are compared by identity, and eight of them map to processor singletons; any other
   * operator throws, which simulateModel then catches.
   */
  private static IModelProcessor getSimulationProcessor(
      Operator operator,
      IModelMethod method ) {
    if( operator == StringOperator.COMPARE ) {
      return StringComparisonProcessor.INSTANCE;
    }
    if( operator == StringOperator.REPLACE ) {
      return ReplacementProcessor.INSTANCE;
    }
    if( operator == StringOperator.CONVERT ) {
      return ConvertionProcessor.INSTANCE;
    }
    if( operator == Operator.NEW ) {
      return AllocationMethodProcessor.INSTANCE;
    }
    if( operator == StringOperator.LENGTH ) {
      return ZeroTerminatedStringLengthProcessor.INSTANCE;
    }
    if( operator == StringOperator.SET ) {
      return SetMethodProcessor.INSTANCE;
    }
    if( operator == Operator.EQUALS ) {
      return EqualsMethodProcessor.INSTANCE;
    }
    if (operator == ModelOperator.REALLOCATION) {
      return ReallocationMethodProcessor.INSTANCE;
    }

    throw new UnsupportedOperationException( "Unsupported operation: " + operator );
  }
}
