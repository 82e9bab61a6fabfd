/*
 * Copies the part of a path simulation state reachable from a series of tracked regions into a new
 * SimulationStateSlice. For each tracked region, a traverser walks the state and calls back into
 * the visitor. The visitor rebuilds each reached reference, field, array element and fact relation
 * inside the slice. Source regions and facts are shallow-cloned once and reused through lookup
 * maps, so sharing and cycles in the source carry over to the slice. build must run before
 * getRegionsMap, which inverts the region map so callers can translate between source and slice
 * regions.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.slice;

import com.ellelia.xtest.common.collections.BidirectionalMap11;
import com.ellelia.xtest.common.collections.IBidirectionalMap11;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationStateTraverserVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.LocalizedReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationStateTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationStateTraverserVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds simulation state slices from (sliced) simulation state.
 * 
 * @see SimulationStateSlice for details.
 */
public class SimulationStateSliceBuilder {
  
  private static final PerformanceMeter _SLICE_BUILDING_PROFILER =
      UProfiler.getMeter( "SimulationStateSliceBuilder.build" );

  /**
   * Set by build; every visitor callback writes into this slice.
   */
  private SimulationStateSlice _result = null;
  private final PathSimulationState _simulationState;
  private final Iterator<Region> _trackedRegionsIterator;
  /**
   * Maps each source region to its clone in the slice; it fills up during build.
   */
  private final Map<Region, Region> _regions = new HashMap<>();

  public SimulationStateSliceBuilder(
      Iterator<Region> trackedRegionsIterator,
      PathSimulationState simulationState  ) {
    _simulationState = simulationState;
    _trackedRegionsIterator = trackedRegionsIterator;
  }
  
  /**
   * This static shortcut discards the builder, so the regions map is not available afterwards.
   */
  public static SimulationStateSlice buildSlice(
      Iterator<Region> trackedRegionsIterator,
      PathSimulationState simulationState ) {
    return new SimulationStateSliceBuilder( trackedRegionsIterator, simulationState ).build();
  }
  
  public SimulationStateSlice build() {
    _SLICE_BUILDING_PROFILER.start();
    try {
      _result = new SimulationStateSlice( _simulationState.getEnvironment() );
      SimulationStateTraverser traverser = new SimulationStateTraverser( _simulationState );
      TraverserVisitor traverserVisitor = new TraverserVisitor();
      
      // Tracked regions are consumed from the iterator, and regions already cloned by an earlier
      // traversal are reused.
      while( _trackedRegionsIterator.hasNext() ) {
        Region region = _trackedRegionsIterator.next();
        traverserVisitor.initialize();
        traverser.traverse( region, traverserVisitor );
        // A tracked region that no traversal cloned gets its value copied directly, as long as it
        // maps to a non-fake region.
        if( !_regions.containsKey( region )
            && USimulationState.getNotFakeRegion( _simulationState, region ) != null ) {
          // it is not possible to acquire value from a "fake" region
          traverserVisitor.setValue( region, _simulationState.getValue( region ) );
        }
      }
      
      return _result;
    } finally {
      _SLICE_BUILDING_PROFILER.stop();
    }
  }
  
  public RegionsMap getRegionsMap() {
    // Entries are inverted: keys are slice regions and values are source regions, so
    // getSourceRegion uses get and getSliceRegion uses getKey.
    IBidirectionalMap11<Region, Region> map = BidirectionalMap11.<Region, Region>createMapForHostingNElements( _regions.size() );
    for( Map.Entry<Region, Region> entry : _regions.entrySet() ) {
      map.put( entry.getValue(), entry.getKey() );
    }
    return new RegionsMap( map );
  }
  
  private final class TraverserVisitor extends SimulationStateTraverserVisitor {
    private final Map<BinaryExpressionFact, BinaryExpressionFact> _facts = new HashMap<>();
    
    TraverserVisitor(){
      // empty body
    }

    /**
     * The referred region's clone becomes the location target, and the reference's clone receives
     * the same reference value.
     */
    @Override
    public void dropFromReferredRegionToReference( Region referredRegion, 
                                                   Value referenceValue, 
                                                   Region reference ) {
      _result.createLocationForReference( referenceValue, getSliceRegion(referredRegion) );
      _result.setValue( getSliceRegion(reference), referenceValue );
    }
    
    /**
     * Cloning into _result on first sight and reusing the clone afterwards gives one slice region
     * per source region, so shared targets stay shared.
     */
    private Region getSliceRegion(Region region) {
      Region sliceRegion = _regions.get( region );
      if( sliceRegion == null ) {
        sliceRegion = region.shallowClone( _result );
        _regions.put( region, sliceRegion );
      }
      return sliceRegion;
    }

    /**
     * Facts are deduplicated in the same way, so a fact reached from several regions is registered
     * as the same clone.
     */
    private BinaryExpressionFact getSliceFact(BinaryExpressionFact fact) {
      BinaryExpressionFact sliceFact = _facts.get( fact );
      if( sliceFact == null ) {
        sliceFact = fact.shallowClone();
        _facts.put( fact, sliceFact );
      }
      return sliceFact;
    }
    
    /**
     * The parent and field clones are linked through the same source field as in the original
     * binding.
     */
    @Override
    public void dropFromFieldToParent( FieldBinding fieldBinding ) {
      StructureRegion parentRegion = (StructureRegion)getSliceRegion( fieldBinding.getContainingRegion() );
      Region fieldRegion = getSliceRegion( fieldBinding.getRegion() );
      _result.setFieldRegion( parentRegion, fieldBinding.getSourceField(), fieldRegion );
    }
    
    @Override
    public void dropFromElementToArray( ArrayElementBinding arrayElementBinding ) {
      ArrayRegion arrayRegion = (ArrayRegion)getSliceRegion( arrayElementBinding.getContainingRegion() );
      Region elementRegion = getSliceRegion( arrayElementBinding.getRegion() );
      _result.setArrayElementRegion( arrayRegion, arrayElementBinding.getIndex(), elementRegion );
    }
    
    /**
     * The region that refers to the index receives the index value, which ties the index to its
     * array element in the slice.
     */
    @Override
    public void dropFromArrayElementToReferenceToIndex( ArrayElementBinding arrayElementBinding,
                                                        Region referenceToIndex ) {
      _result.setValue( getSliceRegion( referenceToIndex ), arrayElementBinding.getIndex() );
    }
    
    /**
     * Both endpoint clones receive the values the fact holds for their types, and the cloned fact
     * is registered. Returning true always allows the traversal to continue.
     */
    @Override
    public boolean dropBetweenFactValues( Region from, 
                                          ISimulationStateTraverserVisitor.FactValueType fromType, 
                                          Region to, 
                                          ISimulationStateTraverserVisitor.FactValueType toType, 
                                          BinaryExpressionFact fact,  
                                          boolean generateOperation ) {
      _result.setValue( getSliceRegion( from ), fromType.getValue( fact ) );
      _result.setValue( getSliceRegion( to ), toType.getValue( fact ) );
      
      _result.registerNewFact( getSliceFact( fact ) );
      return true;
    }
    
    @Override
    public void localizedReferenceReached(LocalizedReference localizedReference, Region region) {
      _result.getEnvironment().setValue( localizedReference, getSliceRegion( region ) );
      // we are leaving the localized reference with no value: we can't use corresponding or anything like this,
      // we want to connect the state with our, currently explored slice (in other words: we are converging here). 
      
      // However, reference could have "built-in" value
      Value value = _simulationState.getValue( region );
      if( value instanceof UnknownValue ) {
        setValue( region, value );
      }
    }

    /**
     * Also called by build for tracked regions that no traversal reached.
     */
    public void setValue( Region region, Value value ) {
      _result.setValue( getSliceRegion( region ), value );
    }
  }
  
  /**
   * A read-only view of the source/slice region correspondence recorded during build.
   */
  public static final class RegionsMap {
    private final IBidirectionalMap11<Region, Region> _regionsMap;

    RegionsMap(IBidirectionalMap11<Region, Region> regionsMap){
      _regionsMap = regionsMap;
    }
    
    public Region getSliceRegion(Region sourceRegion) {
      return _regionsMap.getKey( sourceRegion );
    }

    public Region getSourceRegion(Region sliceRegion) {
      return _regionsMap.get( sliceRegion );
    }

    /**
     * Source regions without a slice counterpart are skipped, so the result can be smaller than
     * the input.
     */
    public Set<Region> getSliceRegions(Collection<Region> sourceRegions) {
      Set<Region> result = UCollection.createHashSet( sourceRegions.size() );
      for( Region region : sourceRegions ) {
        Region sliceRegion = getSliceRegion( region );
        if( sliceRegion != null ) {
          result.add( sliceRegion );
        }
      }
      return result;
    }
    
    @Override
    public String toString() {
      return _regionsMap.toString();
    }
  }
}
