/*
 * Replays a list of path elements forward through symbolic simulation so that presentation data
 * can be gathered along the way. createStartingPath builds a forward FlowPath with its own
 * simulation context, starting at the first element. simulate then appends each later element to
 * that path and hands the newest element pointer to process. process prepares the context, runs
 * the loop and detector pre-simulation hooks, visits the element and then lets the loop executor
 * simulate. setViolationDetector has to be called before simulate; otherwise the detector call in
 * process throws, process returns false and the run stops.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.loops.ElementsLimitsLoopSimulationExecutor;
import com.ellelia.xtest.flowanalysis.analyser.loops.ILoopExecutor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;

import java.util.List;

/**
 * Symbolic execution of validation path used for path presentation.
 *
 */
public class RegionPropagationPathSimulator extends PathElementSimulator {

  /**
   * Field initializers run after the superclass constructor and before the constructor body, so
   * this checker already exists when the constructor passes it to setExecutor.
   */
  private OneElementChecker _executor = new OneElementChecker( createPathElementExecutor( ForwardSimulationDirection.INSTANCE  ) );
  
  private ViolationDetector _violationDetector;
  
  /**
   * Creates a new instance of RegionPropagationPathSimulator.
   */
  public RegionPropagationPathSimulator() {
    super( ForwardSimulationDirection.INSTANCE  );
    setExecutor(_executor );
  }
  
  public void setViolationDetector(ViolationDetector violationDetector) {
    _violationDetector = violationDetector;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean process( ISimulationContext context, IFlowPathElementPointer pathElement ) {
    IPathElement element = pathElement.getPathElement();
       
    try {
      ILoopExecutor loopExecutor = context.getLoopExecutor();
      LoopDescriptor loopDescriptor = element.getCfgElement().getLoopDescriptor();
      // A loop beginning is recorded only when the context uses the elements-limits loop executor
      // and the element's CFG element carries a loop descriptor.
      if( loopExecutor instanceof ElementsLimitsLoopSimulationExecutor && loopDescriptor != null) {
          context.setLoopBeginig( loopDescriptor, element );
      }
      // The element is made current before the context is initialized for it, and both
      // pre-simulation hooks run before the visit.
      context.setCurrentElement( pathElement );
      initializeSimulationContext( context, pathElement );
  
      prepareElementForSimulation();
      loopExecutor.preSimulate( context );
      _violationDetector.preSimulation( element );
      
      _executor.visit(element);
      
      loopExecutor.simulate( context );
      return true;
    }
    catch( Throwable ex ) {
      Logger.INSTANCE.warn( "Exception during presentation run for NullPointer rule: " + ex );
      return false;
    }
  }
  
  /**
   * Prepares simulation path.
   *
   * @param element to prepare path for.
   *
   * @return future depth path.
   */
  public FlowPath createStartingPath( IPathElement element ) {
    FlowPath result = new FlowPath( element, PathDirection.FORWARD );
    result.setSimulationContext( new PathSimulationContext( result ) );
    USimulationContext.prepareForSimulation( ForwardSimulationDirection.INSTANCE, result );

    return result;
  }

  /**
   * Executes symbolic "error path".
   *
   * @param path       symbolic path.
   * @param elements   list of rest elements.
   * @param environment   path building environment 
   */
  public void simulate( FlowPath path, List<IPathElement> elements, PathBuildingEnvironment environment ) {
    // The first list element is processed without being appended, because the path is expected to
    // already end with it, as a path from createStartingPath does.
    boolean bFirst = true;
    for( IPathElement element : elements ) {
      if( bFirst ) {
        bFirst = false;
      }
      else {
        // Appending first makes getLastElementPointer point at this element when it is processed.
        path.addLast( element );
      }
      // On a false result the remaining elements are neither appended nor simulated.
      if( !process( path.getSimulationContext(), path.getLastElementPointer() ) ) {
        return;
      }
    }
  }
  
 
}
