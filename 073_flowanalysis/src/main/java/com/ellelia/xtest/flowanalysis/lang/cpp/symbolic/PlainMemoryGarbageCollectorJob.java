/*
 * Garbage-collection job for plain memory, where a structure and its first field start at the same
 * address. isPlainRegionUsed counts a structure as used when a region in its chain of first fields
 * is used. isUsed first hands each structure that holds the region as its zero-offset field to
 * removeRegion, then applies the base check.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollectorJob;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

final class PlainMemoryGarbageCollectorJob extends GarbageCollectorJob {

  PlainMemoryGarbageCollectorJob( ISimulationContext context, ISimpleLValue variableToRemove ) {
    super( context, variableToRemove );
  }

  @Override
  protected boolean isPlainRegionUsed( Region region ) {
    // Recursion walks down nested first fields, so a structure is used if any region in that chain
    // passes the base check; a structure without a first field region falls through to the base
    // check.
    if( (region instanceof StructureRegion) ) {
      Region firstFieldRegion = ( (StructureRegion)region ).getFirstFieldRegion();
      if( firstFieldRegion != null
          && isPlainRegionUsed( firstFieldRegion ) ) {
        return true;
      }
    }
    return super.isPlainRegionUsed( region );
  }

  @Override
  protected boolean isUsed( Region region ) {
    for( SubRegionBinding binding : getSimulationState().getSubRegionBindings( region ) ) {
      // Only field bindings at offset zero are affected; other sub-region bindings leave their
      // containing region alone.
      if( (binding instanceof FieldBinding)
          && ( (FieldBinding)binding ).getSourceField().getOffset() == 0 ) {
        removeRegion( binding.getContainingRegion() );
      }
    }

    return super.isUsed( region );
  }

}
