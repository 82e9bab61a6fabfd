package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

import java.util.Collection;

/**
 * Reports whether any tracked region is reachable from the given method regions; the result flag
 * is sticky across calls.
 */
public class ReachabilityChecker extends AbstractReachabilityChecker {

   /** Flag which shows whether there exist tracked that are reachable. */
   private boolean _bTrackedReachableFromMethodRegions = false;

   /**
    * Cretes ReachabilityChecker for tracked requiring traversing through all method regions during checking.
    * @param simulationState Simulation state
    * @param methodRegions Method regions
    */
   public ReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> methodRegions ) {
      // The public form always traverses through all method regions.
      this( simulationState, methodRegions, true );
   }

   /**
    * Cretes ReachabilityChecker for tracked.
    * @param simulationState Simulation state
    * @param methodRegions Method regions
    * @param bTraverseThroughAllMethodRegions traverse through all method regions
    */
   private ReachabilityChecker( AbstractSimulationState simulationState, Collection<Region> methodRegions,
                                boolean bTraverseThroughAllMethodRegions ) {
      super( simulationState, methodRegions, bTraverseThroughAllMethodRegions );
   }

   @Override
   protected void regionReachable( Region trackedRegion ) {
      // Callback from checkReachable; it only ever sets the flag, never clears it.
      _bTrackedReachableFromMethodRegions = true;
   }

   /**
    * Checks whether tracked inside given region is reachable from method regions or not
    * @return isReachable
    */
   public boolean isReachable( Region region ) {
      // The flag is never reset, so once one region was reachable every later call on this
      // instance returns true.
      checkReachable( region );
      return _bTrackedReachableFromMethodRegions;
   }

   /**
    * Checks whether is any tracked inside of given regions is reachable from method regions or not
    * @return isReachable
    */
   public boolean isReachable( Iterable<Region> regions ) {
      // Stops at the first reachable region; an empty iterable returns false.
      for ( Region region : regions ) {
         if ( isReachable( region ) ) {
            return true;
         }
      }
      return false;
   }

}
