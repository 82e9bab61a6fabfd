/*
 * Base for path continuators. It holds the shared path-building environment, forwards the method
 * analysis guide to it, and builds the starting FlowPath for a traversal. Subclasses supply how a
 * following element is appended and the simulation direction. That direction decides both the path
 * direction and how the environment's path-building guide prepares the new path.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;

/**
 * Abstract base class for calculating next elements in flow path during the path building process.
 */
public abstract class AbstractElementsProvider implements IPathContinuator
{
  private final PathBuildingEnvironment _environment;

  /**
   * Constructor
   */
  protected AbstractElementsProvider( PathBuildingEnvironment aEnvironment)
  {
    _environment = aEnvironment;
  }

  @Override
  final public void add( FlowPath aPath, PathBuildingContext aFollowingElement )
  {
    // Denied types are applied only after the subclass has appended the element, so they act on
    // the already-extended path.
    add0(aPath, aFollowingElement);
    aFollowingElement.applyDeniedTypes( aPath );    
  }

  protected abstract void add0( FlowPath aPath, PathBuildingContext aFollowingElement );

  @Override
  final public PathBuildingEnvironment getPathBuildingEnvironment()
  {
    return _environment;
  }
  
  @Override
  public void setMethodAnalysisGuide(IMethodAnalysisGuide aMethodAnalysisGuide)
  {
    _environment.setMethodAnalysisGuide(aMethodAnalysisGuide);
  }
    
  @Override
  public IMethodAnalysisGuide getMethodAnalysisGuide()
  {
    return _environment.getMethodAnalysisGuide();
  }
   
  @Override
  public final FlowPath createStartingPath( IControlFlowElement aStartElement )
  {
    final PathBuildingEnvironment pathBuildingEnvironment = getPathBuildingEnvironment();
    final CallStack initialCallStack = pathBuildingEnvironment.getInitialCallStack();
    SimulationDirection simulationDirection = getSimulationDirection();
    final PathDirection direction = simulationDirection.getPathDirection();
    // A method-call start element is turned into an entry into its target method. Any other
    // element must already be a path element, or the cast throws ClassCastException.
    final IPathElement startingElement = aStartElement instanceof IMethodCall ?
                                         new MethodEntering( (IMethodCall)aStartElement, ((IMethodCall) aStartElement).getTargetMethod() ) :
                                         (IPathElement) aStartElement;
    FlowPath result;
    // The environment's initial call stack is optional; without it the path starts with its own
    // default stack.
    if( initialCallStack != null ) {
      result = new FlowPath( startingElement, initialCallStack, direction );
    }
    else {
      result = new FlowPath( startingElement, direction );
    }
    // The simulation context is attached before prepareForSimulation runs, so the guide receives a
    // path that already has its context.
    result.setSimulationContext( new PathSimulationContext( result ) );
    pathBuildingEnvironment.getPathBuildingGuide().prepareForSimulation( result, simulationDirection );
    
    return result;
  }
  
  protected abstract SimulationDirection getSimulationDirection();  
}
