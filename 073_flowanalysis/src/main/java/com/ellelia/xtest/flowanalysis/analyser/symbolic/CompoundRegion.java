package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.MapWithComparator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.UnknownValueProvider;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link Region} that have encapsulated other regions inside.
 *
 * @param <TKey> The type of key of encapsulated regions.
 */
public abstract class CompoundRegion<TKey> extends Region {

  private RefineableGeneralType       _type = null;
  private IValueProvider              _valueProvider  = UnknownValueProvider.getInstance();

  /**
   * Sub-regions keyed by TKey, equality decided by the comparator given at construction; the
   * linked map keeps insertion order, so iteration follows the order sub-regions were first set.
   */
  private MapWithComparator<TKey, Region> _keySubRegionMap;

  protected CompoundRegion(
    RefineableGeneralType type,
    IObjectComparator<TKey> subRegionsComparator ) {
    _type = type;
    // Initial capacity 4 is only a sizing hint; the map grows as sub-regions are added.
    _keySubRegionMap = MapWithComparator.createLinkedHashMap( 4, subRegionsComparator );
  }

  /**
   * Return the general type of region. Given explicitly at construction time.
   * @return <code>RefineableGeneralType</code>
   */
  public final RefineableGeneralType getGeneralType() {
    return _type;
  }

  /**
   * Sets provider for value.
   * @param provider Value provider to set
   */
  public final void setValueProvider( IValueProvider provider ) {
    _valueProvider = provider;
  }

  /**
   * Gets value provider.
   * @return stored value provider
   */
  public final IValueProvider getValueProvider() {
    return _valueProvider;
  }

  /**
   * The key, entry and value views are returned directly from the backing map, not copied, so
   * callers see later changes and mutating a view changes this region.
   */
  public final Set<TKey> getSubRegionKeys() {
    return _keySubRegionMap.keySet();
  }

  public final Set<Map.Entry<TKey, Region>> getSubRegionsEntrySet() {
    return _keySubRegionMap.entrySet();
  }

  public final Collection<Region> getSubRegions() {
    return _keySubRegionMap.values();
  }

  public final Region getSubRegion( TKey subRegionKey ) {
    return _keySubRegionMap.get( subRegionKey );
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // Type and sub-region map go through the shared clone table so a region reachable from several
    // places is cloned once and aliasing is kept in the copy.
    CompoundRegion<TKey> clone = (CompoundRegion<TKey>)super.deepClone( clones );
    clone._type = UDeepCloning.getClone( clones, _type );
    clone._keySubRegionMap = UDeepCloning.getClone( clones, _keySubRegionMap );
    return clone;
  }

  @Override
  public boolean needsCloning() {
    // Always true because the sub-region map is mutable and must not be shared between cloned
    // states.
    return true;
  }

  /**
   * Sets the subregion associated with key. Return previous subregion associated with key or null if no previous subregion exits.
   * @param subRegionKey key associated with subregion
   * @param subRegion subregion to store
   * @return previous subregion that has been removed or null if no previous subregion exists
   */
  public final Region setSubRegion( TKey subRegionKey, Region subRegion ) {
    // Replacing an existing key keeps that key's original position in iteration order.
    return _keySubRegionMap.put( subRegionKey, subRegion );
  }

  /**
   * Remove the subregion associated with key. Return previous subregion associated with key or null if no previous subregion exits.
   * @param subRegionKey key associated with subregion
   * @return previous subregion that has been removed or null if no previous subregion exists
   */
  public final Region removeSubRegion( TKey subRegionKey ) {
    return _keySubRegionMap.remove( subRegionKey );
  }

}
