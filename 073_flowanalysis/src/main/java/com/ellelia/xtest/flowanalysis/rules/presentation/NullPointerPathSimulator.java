/*
 * Replays a path forward, one element at a time, with a violation detector watching.
 * createStartingPath makes a forward FlowPath with its own simulation context, prepared for
 * forward simulation. simulate then appends each further point to that path and runs process on
 * the last element, stopping at the first element that fails. process sets up the context, runs
 * the loop executor's hooks around a one-element visit, and notifies the detector before each
 * visit.
 */
package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.OneElementChecker;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;

import java.util.Iterator;
import java.util.List;

public class NullPointerPathSimulator extends PathElementSimulator {

   /**
    * The field initialiser runs before the constructor body, so the executor already exists when
    * setExecutor is called.
    */
   private OneElementChecker _executor = new OneElementChecker( createPathElementExecutor( ForwardSimulationDirection.INSTANCE ) );
   private ViolationDetector _violationDetector;

   public NullPointerPathSimulator() {
      super( ForwardSimulationDirection.INSTANCE );
      setExecutor( _executor );
   }

   /**
    * Must be called before process; if it is not, the detector call throws, the exception is
    * caught, and process returns false.
    */
   public void setViolationDetector( ViolationDetector violationDetector ) {
      _violationDetector = violationDetector;
   }

   @Override
   public boolean process( ISimulationContext simulationContext, IFlowPathElementPointer pathElement ) {
      final IPathElement element = pathElement.getPathElement();
      try {
         // The order matters: the context is pointed at the element and initialised before the
         // loop executor's pre-hook, the detector's pre-simulation hook and the visit, and the
         // loop simulation runs last.
         simulationContext.setCurrentElement( pathElement );
         initializeSimulationContext( simulationContext, pathElement );
         prepareElementForSimulation();
         simulationContext.getLoopExecutor().preSimulate( simulationContext );
         _violationDetector.preSimulation( element );
         _executor.visit( element );
         simulationContext.getLoopExecutor().simulate( simulationContext );
         return true;
      }
      catch( Throwable ignore ) {
         return false;
      }
   }

   public FlowPath createStartingPath( IPathElement point ) {
      final FlowPath p = new FlowPath( point, PathDirection.FORWARD );
      p.setSimulationContext( new PathSimulationContext( p ) );
      USimulationContext.prepareForSimulation( ForwardSimulationDirection.INSTANCE, p );
      return p;
   }

   public void simulate( FlowPath path, List<IPathElement> points, PathBuildingEnvironment environment ) {
      // The first point is taken to be already in the path, as with createStartingPath, so it is
      // processed but not added. For points [a, b, c] on a path started at a, a is processed, then
      // b is appended and processed, then c.
      boolean bFirst = true;

      final Iterator<IPathElement> iter = points.iterator();
      while( iter.hasNext() ) {
         final IPathElement point = iter.next();
         if( bFirst ) {
            bFirst = false;
         }
         else {
            path.addLast( point );
         }
         // On the first failure the remaining points are neither appended nor simulated.
         if( !process( path.getSimulationContext(), path.getLastElementPointer() ) ) {
            return;
         }
      }
   }

}
