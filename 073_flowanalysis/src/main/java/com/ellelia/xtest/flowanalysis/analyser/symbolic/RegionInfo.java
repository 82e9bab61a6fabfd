package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Names of regions and propagations of values between regions recorded at one element of a path;
 * used to describe how a tracked value travelled along the path.
 */
public final class RegionInfo {

  private final IFlowPathElementPointer _pointer;
  private final int _trackedVariableMessageIndex;
  /**
   * Insertion order is kept, so toString lists names and propagations in the order they were
   * saved.
   */
  private final Map<Region, String> _names = new LinkedHashMap<Region, String>();
  /**
   * Target region to the region its value was propagated from.
   */
  private final Map<Region, Region> _propagations = new LinkedHashMap<Region, Region>();

  public RegionInfo( IFlowPathElementPointer pointer, int trackedVariableMessageIndex ) {
    _pointer = pointer;
    _trackedVariableMessageIndex = trackedVariableMessageIndex;
  }

  public IFlowPathElementPointer getFlowPathElementPointer() {
    return _pointer;
  }

  public int getTrackedVariableMessageIndex() {
    return _trackedVariableMessageIndex;
  }

  public void setName( Region region, String sName ) {
    _names.put( region, sName );
  }

  /**
   * @return the name the region had at the element or <code>null</code>
   */
  public String getName( Region region ) {
    return _names.get( region );
  }

  public Set<Region> getRegionNameKeySet() {
    return _names.keySet();
  }

  /**
   * Keyed by target: each target keeps only its latest source, and a second call for the same
   * target replaces the first.
   */
  public void addPropagation( Region source, Region target ) {
    _propagations.put( target, source );
  }

  public boolean existPropagation( Region source, Region target ) {
    Region recorded = _propagations.get( target );
    // A target without a recorded source never matches, and neither does a null source.
    return recorded != null && recorded.equals( source );
  }

  /**
   * @return the region the value of the target came from at this element, or <code>null</code>
   */
  public Region getPropagationSource( Region target ) {
    return _propagations.get( target );
  }

  @Override
  public String toString() {
    return _pointer + ": " + _names + ", " + _propagations; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
