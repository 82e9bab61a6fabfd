/*
 * Indexes sub-region bindings by the region they bind, so that for any region one can find the
 * structure fields and array elements holding it. Each added binding is also written into its
 * containing region through setSubRegion, and each removal takes the key out of the containing
 * region as well, so the map and the regions' own sub-region tables must stay in step. Removing
 * every sub region of a compound region also resets its value provider to the unknown one.
 * deepClone copies each bucket, cloning keys and bindings through one shared identity map.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.FieldBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.IModelField;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This map buckets all bindings to compound regions.
 */
public final class SubRegionBindingMap implements IDeepCloneable {

  /**
   * Key is the bound sub region; value holds every binding that places that region inside some
   * compound region, kept in insertion order when created by this class.
   */
  private Map<Region,Set<SubRegionBinding>> _subRegionBindingMap = new HashMap<Region,Set<SubRegionBinding>>();

  public Set<SubRegionBinding> getSubRegionBindings( Region region ) {
    // Returns null, not an empty set, when the region has never been bound here, so callers must
    // check for null.
    return _subRegionBindingMap.get( region );
  }

  public void setFieldRegion( StructureRegion parentRegion, IModelField modelField, Region fieldRegion ) {
    addNewBinding( new FieldBinding( modelField, parentRegion, fieldRegion ) );
  }

  public void setArrayElementRegion( ArrayRegion arrayRegion, Value index, Region elementRegion ) {
    addNewBinding( new ArrayElementBinding( index, arrayRegion, elementRegion ) );
  }

  public void removeSubRegion( CompoundRegion<?> containingRegion, Region subRegion ) {
    Set<SubRegionBinding> bindings = _subRegionBindingMap.get( subRegion );
    if( bindings != null ) {
      // Loops over a copy because matching bindings are removed from the live set inside the loop.
      // Only bindings whose containing region equals containingRegion go, and the bucket entry
      // stays in the map even if it becomes empty.
      for( SubRegionBinding binding : new HashSet<SubRegionBinding>( bindings ) ) {
        if( binding.getContainingRegion().equals( containingRegion ) ) {
          bindings.remove( binding );
          binding.getContainingRegion().removeSubRegion( binding.getSubRegionKey() );
        }
      }
    }
  }

  /**
   * The default visitor drops the whole bucket of each detached sub region, including bindings
   * that place it in other containing regions.
   */
  public void removeSubRegions( CompoundRegion containingRegion ) {
    removeSubRegions( containingRegion, new ISubRegionBindingRemovalVisitor() {

      /**
       * @see com.ellelia.xtest.flowanalysis.analyser.symbolic.SubRegionBindingMap.ISubRegionBindingRemovalVisitor#visit(com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding)
       */
      public void visit( SubRegionBinding binding ) {
        _subRegionBindingMap.remove( binding.getRegion() );
      }
    } );
  }

  /**
   * Drains the live collection from getSubRegions one element at a time through a fresh iterator,
   * so that collection must support Iterator.remove. Each detached region's bindings are copied
   * before visiting, letting the visitor change the map; every sub region is expected to have a
   * bucket here, since a null bucket cannot be copied.
   */
  public void removeSubRegions( CompoundRegion containingRegion, ISubRegionBindingRemovalVisitor visitor ) {
    Collection<Region> subRegionsMap = containingRegion.getSubRegions();
    while( !subRegionsMap.isEmpty() ) {
      Iterator<Region> iterator = subRegionsMap.iterator();
      Region subRegion = iterator.next();
      iterator.remove();

      for( SubRegionBinding binding : new HashSet<SubRegionBinding>( _subRegionBindingMap.get( subRegion ) ) ) {
        visitor.visit( binding );
      }
    }

    // Once all sub regions are detached the region's contents are no longer known, so reads from
    // it fall back to the unknown value provider.
    containingRegion.setValueProvider( UnknownValueProvider.getInstance() );
  }

  /**
   * Adds both each bound region and each containing region; since result is a set, a region
   * reached through several bindings appears once.
   */
  public void collectRegions( Set<Region> result ) {
    for( Map.Entry<Region,Set<SubRegionBinding>> entry : _subRegionBindingMap.entrySet() ) {
      result.add( entry.getKey() );
      for( SubRegionBinding binding : entry.getValue() ) {
        result.add( binding.getContainingRegion() );
      }
    }
  }

  /**
   * Counts buckets, that is distinct bound regions, not bindings.
   */
  public int size() {
    return _subRegionBindingMap.size();
  }

  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    SubRegionBindingMap clone = (SubRegionBindingMap)super.clone();
    // The clone is registered before any binding is cloned, so nested deepClone calls that look
    // this map up in clones find the copy.
    clones.put( this, clone );
    // super.clone copies the field reference only, so a fresh map is needed or both objects would
    // share and mutate one HashMap.
    clone._subRegionBindingMap = UCollection.createHashMap( _subRegionBindingMap.size() );
    for( Map.Entry<Region,Set<SubRegionBinding>> entry : _subRegionBindingMap.entrySet() ) {
      Set<SubRegionBinding> values = new LinkedHashSet<SubRegionBinding>();
      for( SubRegionBinding binding : entry.getValue() ) {
        values.add( (SubRegionBinding)binding.deepClone( clones ) );
      }
      // Keys are cloned through the same clones map, so a region already copied elsewhere in this
      // deep clone maps to that one copy.
      clone._subRegionBindingMap.put( Region.CLONER.cloneElement( clones, entry.getKey() ), values );
    }
    return clone;
  }

  private void addNewBinding( SubRegionBinding binding ) {
    // if field or array element does already exist in a sub region, remove the old binding
    Region subRegion = binding.getRegion();
    // setSubRegion returns the region stored before under the same field or index key, or null
    // when the slot was empty.
    Region previousRegion = binding.getContainingRegion().setSubRegion( binding.getSubRegionKey(), subRegion );
    if( previousRegion != null ) {
      // The displaced region's bindings that belong to the same containing region are dropped, so
      // the old occupant no longer claims that slot.
      Set<SubRegionBinding> bindings = _subRegionBindingMap.get( previousRegion );
      if( bindings != null ) {
        for( Iterator<SubRegionBinding> iter = bindings.iterator(); iter.hasNext(); ) {
          SubRegionBinding oldBinding = iter.next();
          if( oldBinding.getContainingRegion().equals( binding.getContainingRegion() ) ) {
            iter.remove();
          }
        }
      }
    }
    Set<SubRegionBinding> values = _subRegionBindingMap.get( subRegion );
    if( values == null ) {
      values = new LinkedHashSet<SubRegionBinding>();
      _subRegionBindingMap.put( subRegion, values );
    }
    // Whatever kind the new binding is, any field binding already on this region is undone in its
    // parent and removed, so a region sits in at most one field. Example: region R is field f of
    // S1; setFieldRegion(S2, g, R) removes f from S1, leaving only the S2 binding. Array element
    // bindings are kept.
    for( Iterator<SubRegionBinding> iter = values.iterator(); iter.hasNext(); ) {
      SubRegionBinding oldBinding = iter.next();
      if( oldBinding instanceof FieldBinding ) {
        // remove also from parent region
        oldBinding.getContainingRegion().removeSubRegion( oldBinding.getSubRegionKey() );
        iter.remove();
      }
    }
    // Added after the loop so the loop never removes the new binding itself.
    values.add( binding );
  }

  /**
   * Implement this interface to receive {@link SubRegionBinding} that will be removed.
   */
  public static interface ISubRegionBindingRemovalVisitor {

    /**
     * Binding removal callback.
     * 
     * @param binding The removed binding.
     */
    public void visit( SubRegionBinding binding );
  }
}
