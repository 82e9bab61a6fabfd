/*
 * Dumps a simulation state slice, showing each slice region under the id of the source region it
 * was built from. getDump stores the regions map in a field, initializes the base class with the
 * slice, sorts its regions by source-region id, and joins the source-region, RVM, region,
 * reference, global lvalue and call stack lines into one string. Until the first getDump the short
 * region form falls back to the base class; afterwards it keeps using the last map.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.IEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSlice;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.slice.SimulationStateSliceBuilder;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SimulationStateSliceDumper extends AbstractSimulationStateDumper {

   public SimulationStateSliceDumper( LValueDumper simpleLValueDumper ) {
      super( simpleLValueDumper );
   }

   /**
    * Shared between getDump, its sort comparator and getRegionShortDump; it is not cleared after a
    * dump.
    */
   private SimulationStateSliceBuilder.RegionsMap _regionsMap = null;

   public String getDump( SimulationStateSlice simulationState,
                          SimulationStateSliceBuilder.RegionsMap regionsMap,
                          final List<Region> sortedSliceRegions ) {
      // Set before initialize and sorting because both the comparator and the short dump read it.
      _regionsMap = regionsMap;
      initialize( simulationState );
      //we need to sort regions by their source ids
      Collections.sort( getRegions(), new Comparator<Region>() {
         public int compare( Region o1, Region o2 ) {
            Region sourceRegion1 = _regionsMap.getSourceRegion( o1 );
            Region sourceRegion2 = _regionsMap.getSourceRegion( o2 );
            return IdentifiableComparator.INSTANCE.compare( sourceRegion1, sourceRegion2 );
         }
      } );

      Collection<String> result = new ArrayList<String>();
      // The caller's list is sorted in place, so the caller sees it reordered afterwards.
      Collections.sort( sortedSliceRegions, IdentifiableComparator.INSTANCE );
      result.add( "Source regions: " + sortedSliceRegions );//$NON-NLS-1$
      result.addAll( getRVMStrings() );
      result.addAll( getRegionsStrings() );
      result.addAll( getReferencesStrings() );
      result.addAll( getGlobalSimpleLValuesStrings() );
      result.addAll( getCallStackStrings() );
      return toString( result );
   }

   @Override
   protected String getRegionShortDump( Region region ) {
      if( _regionsMap == null ) {
         return super.getRegionShortDump( region );
      }

      Region sourceRegion = _regionsMap.getSourceRegion( region );
      // A slice region whose source region has id 7 is shown as R7.
      return String.valueOf( 'R' ) + sourceRegion.getId();
   }

   protected Collection<String> getMethodVariablesStrings( IMethodVariables methodCallState ) {
      // Unlike the path dumper, there is no returned-region line and no scope nesting: all
      // mappings sit under one Method caption.
      return format( "Method '" + methodCallState.getMethod().getName() + "':", getSimpleLValueMappings( methodCallState ) ); //$NON-NLS-1$ //$NON-NLS-2$
   }

   protected IEnvironment getEnvironment() {
      return ((SimulationStateSlice)getSimulationState()).getEnvironment();
   }
}
