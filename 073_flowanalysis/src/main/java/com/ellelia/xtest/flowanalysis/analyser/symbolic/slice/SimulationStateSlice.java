/*
 * Holds the part of a path simulation state reachable from tracked regions, in its own
 * SliceEnvironment over the source environment. Equality is structural. The globals and then each
 * call-stack frame, matched by position, must bind the same simple lvalues. The bound regions must
 * match under a one-to-one pairing built up during a single comparison. The pairing follows
 * values, reference targets, structure fields and array elements. The hash uses only the lvalues
 * in each frame, so slices that compare equal hash equally whatever their regions are.
 * SimulationStateSliceBuilder fills instances of this class.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.slice;

import com.ellelia.xtest.common.collections.MultiMap4;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.IPathState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ILocation;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueRegionVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimpleLValueTable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SliceEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping.SimulationStateSliceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.dumper.LValueDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of the concept of simulation state slice: a cut of the simulation state that
 * describes relations between variables that are of interest, i.e it is a part of the execution
 * path/state of the program (there is a correspondence between elements from the slice and SEVM
 * state), but with no knowledge about "side effects" of the whole path in the sliced state (structure of SEVM objects
 * which are not related with slice) etc.
 */
public final class SimulationStateSlice
    extends AbstractSimulationState
    implements IPathState
{
  private final SliceEnvironment _environment;
  
  /**
   * The slice gets a fresh, empty facts map instead of sharing facts with the source state.
   */
  public SimulationStateSlice(Environment environment) {
    _environment = new SliceEnvironment(environment);
    _valueFactsMap = new MultiMap4<>();
  }
  
  /**
   * The slice environment itself serves as the lvalue-to-region table.
   */
  @Override
  public ISimpleLValueTable getSimpleLValueTable() {
    return getEnvironment();
  }

  public SliceEnvironment getEnvironment() {
    return _environment;
  }
  
  /**
   * For each frame, the lvalue hashes are summed and the total is multiplied by 31; with hashes a
   * and b in frame 0 and c in frame 1 the result is ((1+a+b)*31+c)*31. Sums ignore visiting order,
   * and int overflow simply wraps. Globals and regions are not included, which keeps the hash
   * consistent with equals.
   */
  @Override
  public int hashCode() {
    List<IMethodVariables> stackVariables = _environment.getCallsStackVariables();
    SimpleLValueTableHashCodeCalculator hashCodeCalculator = new SimpleLValueTableHashCodeCalculator();
    int size = stackVariables.size();
    for( int i = 0; i < size; ++i ) {
      stackVariables.get( i ).visitSimpleLValueRegionPairs( hashCodeCalculator );
      hashCodeCalculator.shiftHashCode();
    }
    return hashCodeCalculator.getHashCode();
  }

  /**
   * Only exact SimulationStateSlice instances can be equal. A new comparer is made on each call,
   * because it accumulates region pairings.
   */
  @Override
  public boolean equals(Object obj) {
    if( obj == null ) {
      return false;
    }
    if( obj.getClass() != SimulationStateSlice.class ) {
      return false;
    }
    return new SliceComparer( this, (SimulationStateSlice)obj ).areEqual();
  }

  private static final class SimpleLValueTableHashCodeCalculator implements ISimpleLValueRegionVisitor {
    private int _code = 1;
    
    SimpleLValueTableHashCodeCalculator() {
      // empty body
    }
    @Override
    public void visit(ISimpleLValue variable, Region region) {
      _code += variable.hashCode();
    }
    
    public void shiftHashCode() {
      _code *= 31;
    }

    public int getHashCode() {
      return _code;
    }
  }
  
  /**
   * A single pair of region maps spans the entire comparison: globals and all frames. A region
   * reached from several variables must therefore match the same partner each time.
   */
  private static class SliceComparer {
    
    private static final PerformanceMeter _COMPARING_PROFILER =
        UProfiler.getMeter( "SliceComparer.areEqual" );

    private final SimulationStateSlice _slice1;
    private final SimulationStateSlice _slice2;
    private final Map<Region, Region> _comparedRegions;
    private final Map<Region, Region> _reverseComparedRegions;
    private final SimpleLValueTableComparer _simpleLValueTableComparer = new SimpleLValueTableComparer();
    
    public SliceComparer(SimulationStateSlice slice1, SimulationStateSlice slice2) {
      _slice1 = slice1;
      _slice2 = slice2;
      // Both maps are presized with slice1's region count bound, since at most that many pairings
      // can be recorded.
      _comparedRegions = new HashMap<>( _slice1.getRegionsCountUpperBound() );
      _reverseComparedRegions = new HashMap<>( _slice1.getRegionsCountUpperBound() );
    }
    
    /**
     * Checks run cheapest-first: globals, then frame count, then frames index by index. The
     * profiler is stopped in finally on every return path.
     */
    public boolean areEqual() {
      _COMPARING_PROFILER.start();
      try {
        if( !_simpleLValueTableComparer.compare( _slice1._environment.globals(), _slice2._environment.globals() ) ) {
          return false;
        }
        
        List<IMethodVariables> stackVariables1 = _slice1._environment.getCallsStackVariables();
        List<IMethodVariables> stackVariables2 = _slice2._environment.getCallsStackVariables();
        final int size = stackVariables1.size();
        if( size != stackVariables2.size() ) {
          return false;
        }

        for( int i = 0; i < size; ++i ) {
          final ISimpleLValueTable methodVariables1 = stackVariables1.get(i);
          final ISimpleLValueTable methodVariables2 = stackVariables2.get(i);
          if( !_simpleLValueTableComparer.compare( methodVariables1, methodVariables2 ) ) {
            return false;
          }
        }
        return true;
      } finally {
        _COMPARING_PROFILER.stop();
      }
    }
    
    /**
     * Regions are paired one-to-one as they are met: once either region is paired, any later encounter
     * must be with the same partner. Recording the pair before recursing also ends cycles in
     * reference chains.
     */
    private boolean areEqual(Region region1, Region region2) {
      Region previousComparedWithRegion1 = _comparedRegions.put( region1, region2 );
      Region previousComparedWithRegion2 = _reverseComparedRegions.put( region2, region1 );
      if( previousComparedWithRegion1  != null || previousComparedWithRegion2 != null ) {
        return previousComparedWithRegion1 == region2 && previousComparedWithRegion2 == region1;
      }
      
      Value value1 = _slice1.getValue( region1 );
      Value value2 = _slice2.getValue( region2 );
      // Two regions with no value are compared by their sub-regions; if only one side has a value,
      // the slices differ.
      if( value1 == null ) {
        return value2 == null ? compareSubRegions(region1, region2) : false;
      }
      else if( value2 == null ) {
        return false;
      }
      
      Region referenceTarget1 = _slice1.getReferenceTarget( value1 );
      Region referenceTarget2 = _slice2.getReferenceTarget( value2 );

      // Non-reference values must have the same class. An UnknownValue is compared through the
      // arrays that use it as an index, and any other value through equalValue.
      if( referenceTarget1 == null ) {
        if( referenceTarget2 != null ) {
          return false;
        }
        
        if( value1.getClass() != value2.getClass() ) {
          return false;
        }

        if( value1 instanceof UnknownValue ) {
          return compareArrayElements( (UnknownValue)value1, (UnknownValue)value2 );
        }
        return value1.equalValue( value2 );
      }
      
      if( referenceTarget2 == null ) {
        return false;
      }
      
      // Reference values are equal when their targets have the same region class and themselves
      // pair up, so the recursion follows reference chains.
      return referenceTarget1.getClass() == referenceTarget2.getClass() &&
             areEqual( referenceTarget1, referenceTarget2 );
    }
    
    /**
     * Only structure regions have their sub-regions compared; any other region without a value
     * counts as equal at this point.
     */
    private boolean compareSubRegions(Region region1, Region region2) {
      if( region1 instanceof StructureRegion ) {
        return compareSubRegions( (StructureRegion)region1, (StructureRegion)region2 );
      }
      
      return true;
    }
    
    /**
     * An UnknownValue stands for an array index here, so it matches when both indices address the
     * same array and elements that pair up.
     */
    private boolean compareArrayElements(UnknownValue index1, UnknownValue index2) {
      Set<ArrayRegion> arrays1 = _slice1.getArraysForIndex( index1 );
      Set<ArrayRegion> arrays2 = _slice2.getArraysForIndex( index2 );
      
      // Neither slice using the index as an array position is a match; only one of them using it
      // is a mismatch.
      if( arrays1.isEmpty() ) {
        return arrays2.isEmpty();
      }
      if( arrays2.isEmpty() ) {
        return false;
      }
      
      if( arrays1.size() > 1 || arrays2.size() > 1 /* several arrays could contain the given element at unknown position.
        * Comparing all arrays pairs would not work correctly, we have to compare sets of arrays considering full bipartite graph of element.
        * This is too expensive, so such slices are treated as not equal */ ) {
        return false;
      }
      
      // both state slices have arrays with an element we are comparing; there is really only one array, so
      // it is enough to check if they are equal
      ArrayRegion array1 = arrays1.iterator().next();
      ArrayRegion array2 = arrays2.iterator().next();
      // The arrays are paired first, which also records them in the pairing maps; only then are
      // the elements at the two indices compared.
      if (!areEqual( array1, array2)) {
        return false;
      }
      
      // and now compare elements
      return areEqual( array1.getElementRegion( index1 ), array2.getElementRegion( index2 ) );
    }
    
    /**
     * Key sets must be equal before pairing, which guarantees that getSubRegion finds a partner
     * for each key of region 1.
     */
    private <TKey> boolean compareSubRegions( 
        CompoundRegion<TKey> referencedRegion1, 
        CompoundRegion<TKey> referencedRegion2) 
    {
      if( !referencedRegion1.getSubRegionKeys().equals( referencedRegion2.getSubRegionKeys() ) ) {
        return false;
      }
      
      for( Map.Entry<TKey, Region> entry : referencedRegion1.getSubRegionsEntrySet() ) {
        Region subRegion1 = entry.getValue();
        Region subRegion2 = referencedRegion2.getSubRegion( entry.getKey() );
        
        if( !areEqual( subRegion1, subRegion2 ) ) {
          return false;
        }
      }
      
      return true;
    }
    
    /**
     * Checks that table 1 and table 2 bind the same lvalues to matching regions. The remaining
     * count starts at table 2's size and drops once per matched entry. With table 1 holding {x,y}
     * and table 2 holding {x,y,z}, the count ends at 1, so the comparison fails.
     */
    private final class SimpleLValueTableComparer implements ISimpleLValueRegionVisitor {

      private ISimpleLValueTable _table2 = null;
      private boolean _bEqual = true;
      private int _notProcessedRegionNumber = 0;
      
      SimpleLValueTableComparer() {
        // empty body
      }
      
      /**
       * State is reset on each call, which lets one instance compare the globals and then every
       * frame.
       */
      public boolean compare(ISimpleLValueTable simpleLValueTable1, ISimpleLValueTable simpleLValueTable2) {
        _bEqual = true;
        _table2 = simpleLValueTable2;
        _notProcessedRegionNumber = simpleLValueTable2.size();
        simpleLValueTable1.visitSimpleLValueRegionPairs( this );
        return _bEqual && _notProcessedRegionNumber == 0;
      }
          
      
      @Override
      public void visit(ISimpleLValue simpleLValue, Region region) {
        // The visitor cannot stop the traversal, so after a mismatch it ignores the remaining
        // entries.
        if( !_bEqual ) {
          return;
        }
        
        Region reference2 = _table2.getRegion(simpleLValue);
        if(reference2 == null || !areEqual(region, reference2)){
          _bEqual = false;
        } else {
          _notProcessedRegionNumber--;
          // Matching more entries than table 2 holds also fails, which keeps the count check
          // meaningful.
          if( _notProcessedRegionNumber < 0 ) {
            _bEqual = false;
          }
        }
      }
    }
  }

  /**
   * The location keeps only the target region.
   */
  @Override
  protected ILocation createLocation( final Region referenceTarget, Value referenceValue ) {
    return new ILocation() {
      @Override
      public Region getReferenceTarget() {
        return referenceTarget;
      }
    };
  }

  /**
   * The upper bound is the sum of the three inherited map sizes; it is used only to presize the
   * comparer maps.
   */
  int getRegionsCountUpperBound() {
    return _regionValueMap.size() + _subRegionBindingMap.size() + _referenceLocationMap.size();
  }
  
  @Override
  public String toString() {
    SimulationStateSliceDumper dumper = new SimulationStateSliceDumper( new LValueDumper( true ));
    return dumper.getDump( this );
  }
}
