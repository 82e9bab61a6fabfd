/*
 * Implements IPathBuildingGuide by forwarding only the two visiting operations to a wrapped
 * IMethodCallGraph. Callers and call targets come straight from the graph, without using the
 * simulation state, the current path or the virtual-call analysis type. The two value queries
 * always answer null, so this guide never supplies a branch direction or a constant. The
 * preparation and finalizing hooks do nothing, so no call order between them matters.
 */
package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * This guide is just a wrapper around the method call graph.
 */
public class SimplePathBuildingGuide implements IPathBuildingGuide
{
  /**
   * Sole source of data; it is set once in the constructor and only read by the two visit methods.
   */
  private final IMethodCallGraph _methodCallGraph;


  /**
   * The graph is stored as given with no null check, so a null graph fails with a
   * NullPointerException on the first visit call rather than here.
   */
  public SimplePathBuildingGuide( IMethodCallGraph wrappedInstance )
  {
    _methodCallGraph = wrappedInstance;
  }


  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#prepareForSimulation(
   * com.ellelia.xtest.flowanalysis.analyser.FlowPath,
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection)
   */
  public void prepareForSimulation( @SuppressWarnings("unused") FlowPath currentPath,
                                    @SuppressWarnings("unused") SimulationDirection direction )
  {}

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#getBooleanValue(
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState,
   * com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression)
   */
  public Boolean getBooleanValue( @SuppressWarnings("unused") AbstractSimulationState simulationState,
                                  @SuppressWarnings("unused") ISimpleExpression branchingExpression )
  {
    // Returns null for every state and expression, so no Boolean value is ever supplied for a
    // branching expression.
    return null;
  }


  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#getConstantValue(
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState,
   * com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression)
   */
  public Constant getConstantValue( @SuppressWarnings("unused") AbstractSimulationState simulationState,
                                    @SuppressWarnings("unused") ISimpleExpression expression )
  {
    // Likewise yields no constant for any expression, whatever the simulation state holds.
    return null;
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#visitMethodCallsToMethod(
   * com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState,
   * com.ellelia.xtest.language.api.IModelMethod,
   * IRefinedMethodCallVisitor)
   */
  public void visitMethodCallsToMethod( @SuppressWarnings("unused") PathSimulationState simulationState,
                                        final IModelMethod targetMethod,
                                        final IRefinedMethodCallVisitor caller )
  {
    // Each call site the graph reports for targetMethod goes to the visitor in the graph's
    // iteration order; an empty result means the visitor is never called.
    for( IMethodCall methodCall : _methodCallGraph.getMethodCallsToMethod( targetMethod ) ) {
      // The middle argument is always null here, and targetMethod itself is passed through
      // unchanged as the third.
      caller.visit( methodCall, null, targetMethod );
    }
  }

  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#visitPossibleCallTargets(
   * com.ellelia.xtest.flowanalysis.analyser.FlowPath,
   * com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall,
   * IRefinedMethodVisitor,
   * com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide.VirtualCallTargetsAnalysisType)
   */
  public void visitPossibleCallTargets( @SuppressWarnings("unused") FlowPath currentPath,
                                        IMethodCall methodCall,
                                        IRefinedMethodVisitor caller,
                                        @SuppressWarnings("unused") IMethodAnalysisGuide.VirtualCallTargetsAnalysisType virtualCallTargetsAnalysisType )
  {
    // Targets are taken exactly as the graph lists them for this call, whatever analysis type was
    // requested.
    IModelMethod[] aMethods = _methodCallGraph.getPossibleCallTargets( methodCall );
    for( int i = 0; i < aMethods.length; i++ ) {
      // One visit per array entry, so an entry that appears twice in the array is visited twice.
      caller.visit( aMethods[i] );
    }
  }


  /*
   * see class JavaDoc
   * @see com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathBuildingGuide#finalizeGuide(
   * com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  public void finalizeGuide( @SuppressWarnings("unused") IProgressMonitor monitor )
  {}
}
