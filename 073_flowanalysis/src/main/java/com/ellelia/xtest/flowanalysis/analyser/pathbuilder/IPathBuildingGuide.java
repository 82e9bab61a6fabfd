package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Guide for path building process. It allows to resolve actual call targets and
 * simulates the values of expressions.
 */
public interface IPathBuildingGuide {

  /**
   * The value is a boxed Boolean, so callers should be ready for a null result.
   */
  Boolean getBooleanValue( AbstractSimulationState state, ISimpleExpression expression );

  Constant getConstantValue( AbstractSimulationState state, ISimpleExpression expression );

  /**
   * Each call to the given method found for the state is reported to the visitor.
   */
  void visitMethodCallsToMethod( PathSimulationState state, IModelMethod method,
      IRefinedMethodCallVisitor methodCallVisitor );

  /**
   * Each possible runtime target of the call is reported to the visitor; the analysis type sets
   * how virtual targets are resolved.
   */
  void visitPossibleCallTargets( FlowPath path, IMethodCall methodCall, IRefinedMethodVisitor methodVisitor,
      IMethodAnalysisGuide.VirtualCallTargetsAnalysisType analysisType );

  /**
   * Callback when the guide is not going to be used anymore.
   * 
   * @param monitor
   *          progress monitor for displaying of its state
   */
  void finalizeGuide( IProgressMonitor monitor );

  /**
   * Callback before simulation of the path. Tasks of AnalysisGuide preparing
   * it for evaluation of expressions.
   * <p>
   * For example evaluation of conditional expressions in the specified
   * direction forces values of internal cache etc.
   * 
   * @param path
   *          the path for which simulation will be performed
   * @param direction
   *          simulation direction, if the path will be simulated only in one
   *          direction or this variable is {@code null} if the simulation
   *          direction is not clear
   */
  void prepareForSimulation( FlowPath path, SimulationDirection direction );
}
