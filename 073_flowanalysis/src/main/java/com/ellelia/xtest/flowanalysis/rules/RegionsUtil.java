/*
 * Collects a region and every region reachable from it into a map from each region to the lvalue
 * that reaches it. Scalars of reference, pointer, array or simple type are followed to their
 * targets in the current simulation state. Structure fields and array elements are then visited
 * recursively, each with the lvalue extended by the field or index access. The map doubles as the
 * visited set, so cycles end and the first lvalue found for a region is kept.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.FakeModelField;
import com.ellelia.xtest.language.api.IModelField;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class RegionsUtil {

  public static void getRegionWithSubRegions( ISimulationContext context, Region region, ILValue lValue, Map<Region, ILValue> regions ) {
    // Already collected: the region keeps its earlier lvalue and the walk stops here.
    if ( regions.containsKey( region ) ) {
      return;
    }
    regions.put( region, lValue );

    while ( region instanceof ScalarRegion ) {
      ScalarRegion scalar = (ScalarRegion)region;

      // Only these scalar kinds are followed; any other scalar ends the chain.
      if ( !scalar.getType().isByRef() && !scalar.getType().isPointer() && !scalar.getType().isArray() &&
          !scalar.getType().isSimple() ) {
        break;
      }

      Region scalarSubregion = USimulationStateReading.getReferenceTarget( context.getSimulationState(), scalar );
      // No target, or a scalar whose target is itself, ends the chain.
      if ( scalarSubregion == null || scalarSubregion.equals( region ) ) {
        break;
      }
      region = scalarSubregion;
      if ( regions.containsKey( region ) ) {
        return;
      }

      // A pointer's target is reached through a dereference, e.g. pointer p maps its target to *p;
      // by-ref, array and simple targets keep the same lvalue.
      if ( scalar.getType().isPointer() ) {
        lValue = lValue.getPointerDeref();
      }
      regions.put( region, lValue );
    }

    // The region reached at the end of the chain is expanded; each structure field gets the lvalue
    // extended by that field, e.g. (*p).f.
    if ( region instanceof StructureRegion ) {
      StructureRegion structureRegion = (StructureRegion)region;
      Set<Entry<IModelField, Region>> subRegionCollection = structureRegion.getSubRegionsEntrySet();
      for ( Iterator<Entry<IModelField, Region>> iterator = subRegionCollection.iterator(); iterator.hasNext(); ) {
        Entry<IModelField, Region> next = iterator.next();
        if ( next.getKey() instanceof FakeModelField ) {
          //skip fake field regions
          continue;
        }
        getRegionWithSubRegions( context, next.getValue(), lValue.getFieldAccess( next.getKey() ), regions );
      }
    } else if ( region instanceof ArrayRegion ) {
      ArrayRegion arrayRegion = (ArrayRegion)region;
      Set<Entry<Value, Region>> subRegionCollection = arrayRegion.getSubRegionsEntrySet();
      for ( Iterator<Entry<Value, Region>> iterator = subRegionCollection.iterator(); iterator.hasNext(); ) {
        Entry<Value, Region> next = iterator.next();
        Value arrayIndex = next.getKey();
        // Only typed index values can form an element access.
        if ( !( arrayIndex instanceof ITyped ) ) {
          // do not understand any other array index expression
          continue;
        }
        getRegionWithSubRegions( context, next.getValue(), ArrayElementAccess.get( lValue, (ITyped)arrayIndex ), regions );
      }
    }
  }

}
