package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Set of regions which are tracked during simulation.
 */
public class TrackedSet implements Iterable<Region>, IDeepCloneable {

  private ITrackedSetListener _listener = ITrackedSetListener.EMPTY;
  private Set<Region> _trackedSet = null;
  private Region _causeRegion = null;
  private HashMap<Object, Object> _values = new HashMap<>();

  private boolean _bTrackRegionNames = false;

  /**
   * Visitor for transitions from tracked regions.
   */
  public interface ITransitionVisitor {
    /**
     * The method called for each transition from a tracked region.
     * @param sourceRegion tracked region
     * @param targetRegion region to which given tracked region has transition
     */
    void visit(Region sourceRegion, Region targetRegion);
  }

  /**
   * Creates the tracked set.
   */
  public TrackedSet() {
    this(new LinkedHashSet<>());
  }

  public TrackedSet(Set<Region> initialSet) {
    _trackedSet = initialSet;
  }

  public void setTrackRegionNames(boolean bTrackRegionNames) {
    _bTrackRegionNames = bTrackRegionNames;
  }

  public boolean shouldTrackRegionNames() {
    return _bTrackRegionNames;
  }

  /**
   * Checks whether the given region has a reference target or sub regions.
   * Always <code>false</code> here; subclasses may override.
   */
  protected boolean hasReferenceTargetOrSubRegions(Region region) {
    return false;
  }

  /**
   * Checks whether the tracked region collection is empty
   */
  public boolean isEmpty() {
    return _trackedSet.isEmpty();
  }

  /**
   * Checks whether the set contains specified tracked region.
   */
  public boolean contains(Region region) {
    return _trackedSet.contains(region);
  }

  /**
   * Checks whether any tracked region contains passed region.
   * @return <code>true</code> if any tracked region contains specified region
   *         otherwise returns <code>false</code>
   */
  public boolean anyTrackedRegionContains(Region region, PathSimulationState simState) {
    // A fresh inspected set per tracked region keeps cycle detection separate for each root, so a
    // region seen under one root is still searched under another.
    Predicate<Region> isSubRegion = trackedRegion -> this.isSubRegion(trackedRegion, region, simState, new HashSet<>());
    return anyMatch(isSubRegion);
  }

  private boolean isSubRegion(Region testedRegion, Region suspiciousRegion, PathSimulationState simState, Set<Region> inspected) {
    // Only compound regions have sub regions; adding to inspected before descending stops endless
    // recursion when regions refer back to each other.
    if ((testedRegion instanceof CompoundRegion<?>) && inspected.add(testedRegion)) {
      CompoundRegion<?> compoundRegion = (CompoundRegion<?>)testedRegion;
      Collection<Region> subRegions = compoundRegion.getSubRegions();
      for (Region subRegion : subRegions) {
        if (subRegion.equals(suspiciousRegion)) {
          return true;
        }

        // Nested structures are searched in place, because their fields belong to the enclosing
        // region.
        if ((subRegion instanceof StructureRegion) && isSubRegion(subRegion, suspiciousRegion, simState, inspected)) {
          return true;
        }

        // A sub region that holds a reference is followed only when its target is an array region;
        // other reference targets are not treated as contained.
        Region refRegion = USimulationStateReading.getReferenceTarget(simState, subRegion);
        if ((refRegion instanceof ArrayRegion) &&
            (refRegion.equals(suspiciousRegion) || isSubRegion(refRegion, suspiciousRegion, simState, inspected))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Translates to {@link java.util.stream.Stream#anyMatch(Predicate)}
   */
  public boolean anyMatch(Predicate<? super Region> predicate) {
    return _trackedSet.stream().anyMatch(predicate);
  }

  public boolean remove(Region region) {
    return _trackedSet.remove(region);
  }

  /**
   * Removes all regions from specified collection from this tracked set.
   */
  public void removeAll(Collection<Region> referringRegions) {
    _trackedSet.removeAll(referringRegions);
  }

  public void clear() {
    clear(true);
  }

  /**
   * Clears this tracked set and possibly tracked values.
   */
  public void clear(boolean bClearValues) {
    _trackedSet.clear();
    if (bClearValues) {
      _values.clear();
    }
  }

  /**
   * Clears the set if a record is defined for the given region.
   * @return <code>true</code> if the condition was satisfied.
   */
  public boolean clearIfContains(Region region) {
    if (_trackedSet.contains(region)) {
      _trackedSet.clear();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns internal container without creating it's copy.
   * Never modify it or use in a loop where body can modify that collection.
   */
  public final Set<Region> getContainer() {
    return _trackedSet;
  }

  /**
   * @return string representation for debugging purposes.
   */
  @Override
  public String toString() {
    return _trackedSet.toString() + " " + _listener.toString();
  }

  /**
   * Returns iterator over tracked regions.
   */
  @Override
  public Iterator<Region> iterator() {
    // This iterates the live set, not a copy, so adding or removing regions while iterating can
    // throw ConcurrentModificationException.
    return getSnapshotSet().iterator();
  }

  /**
   * Returns the set containing tracked regions.
   * Iterating over returned collection can cause {@link java.util.ConcurrentModificationException} or other errors.
   * @see #createSnapshotSet()
   */
  public Set<Region> getSnapshotSet() {
    // This returns the live set despite the name; use createSnapshotSet for a copy that can be
    // iterated while the set changes.
    return _trackedSet;
  }

  /**
   * Returns new set containing copied references to all tracked regions.
   */
  public Set<Region> createSnapshotSet() {
    // The copy is a HashSet, so the insertion order kept by the default LinkedHashSet is lost.
    return new HashSet<>(_trackedSet);
  }

  /**
   * Adds specified region to the tracked set.
   * @return <code>true</code> if the set was modified, otherwise <code>false</code>
   */
  public boolean add(Region region) {
    if (region == null) {
      Logger.INSTANCE.warn("Trying to add null region to tracked set!");
      return false;
    }

    return _trackedSet.add(region);
  }

  /**
   * Adds the region; with <code>bWithSubRegions</code> the sub-regions a compound region already
   * has (fields, elements, at any depth) are added as well.
   * @return <code>true</code> if the set was modified
   */
  public boolean add(Region region, boolean bWithSubRegions) {
    boolean bModified = add(region);
    if (bWithSubRegions && region instanceof com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion) {
      for (Region subRegion : new ArrayList<Region>(((com.ellelia.xtest.flowanalysis.analyser.symbolic.CompoundRegion<?>)region).getSubRegions())) {
        if (subRegion != null && !_trackedSet.contains(subRegion)) {
          bModified |= add(subRegion, true);
        }
      }
    }
    return bModified;
  }

  /**
   * Adds specified collection of regions to the tracked set.
   * @return <code>true</code> if the set was modified
   */
  public boolean addAll(Collection<Region> regions) {
    // This removes null from the caller's collection, so an unmodifiable argument that holds null
    // will throw here.
    if (regions.contains(null)) {
      Logger.INSTANCE.warn("Trying to add null region to tracked set!");
      regions.remove(null);
    }

    return _trackedSet.addAll(regions);
  }

  /**
   * Transfers process of tracking the value moving it from one region to another.
   * @return <code>true</code> if the tracking was transferred successfully, <code>false</code> otherwise.
   */
  final public boolean transferForward(Region from, Region to) {
    if (contains(from)) {
      return copyForward(from, to);
    }
    // If the source is not tracked, the target is overwritten by an untracked value, so it must
    // stop being tracked as well.
    _trackedSet.remove(to);
    return false;
  }

  final public void transferBackward(Region from, Region to) {
    // The source is tracked again only if the target was tracked, which mirrors transferForward in
    // the backward direction.
    if (_trackedSet.remove(to)) {
      add(from);
    }
  }

  final public boolean copyForward(Region from, Region to) {
    // The listener is told about the copy even when the target was already tracked and add
    // returned false.
    boolean added = add(to);
    trackingCopied(from, to);
    return added;
  }

  public void trackingCopied(Region from, Region to) {
    _listener.trackingCopied(from, to);
  }

  /**
   * Visit all transitions from tracked regions.
   * @param targets Set of target regions.
   * @param visitor Visitor which will be used to visit all transitions.
   * @param simulationState State of the simulation.
   * @param traverseFieldBinding Enables or disables tracing through field bindings.
   */
  public void visitReachableTransitions(Collection<Region> targets, final ITransitionVisitor visitor,
                                        AbstractSimulationState simulationState, boolean traverseFieldBinding) {
    // Sources come from a snapshot, but transitionFound checks the live set, so a source the
    // visitor removes is skipped on later transitions.
    final Set<Region> snapshotSet = createSnapshotSet();
    TransitionsFinder finder = new TransitionsFinder(simulationState, targets) {
      @Override
      protected void transitionFound(Region from, Region to) {
        if (_trackedSet.contains(from)) {
          visitor.visit(from, to);
        }
      }
    };
    finder.checkReachable(snapshotSet.iterator(), traverseFieldBinding);
  }

  /**
   * Sets the cause regions of current leak and notifies the listener.
   */
  final public void setCauseRegion(Region region) {
    _causeRegion = region;
    _listener.causeRegionFound(region);
  }

  /**
   * Returns cause regions of current leak.
   */
  final public Region getCauseRegion() {
    return _causeRegion;
  }

  /**
   * Sets the tracked set listener.
   */
  final public void setListener(ITrackedSetListener listener) {
    _listener = listener;
  }

  public ITrackedSetListener getListener() {
    return _listener;
  }

  /**
   * Adds new value tracked together with the set regions.
   * @param key key of the tracked value.
   * @param value value to track.
   */
  public void addValue(Object key, Object value) {
    _values.put(key, value);
  }

  /**
   * Adds empty value to map.
   * @param key key of the tracked value.
   */
  public void addEmptyValue(Object key) {
    // An empty string rather than null is stored, so containsKey reports the key and
    // containsKeyValue can still match on it.
    _values.put(key, "");
  }

  /**
   * @return <code>true</code> if this set is tracking a non-null value under given key equal to passed value.
   * @param key key of possible tracked value.
   * @param value value to compare with tracked value associated with given key.
   */
  public boolean containsKeyValue(Object key, Object value) {
    Object trackedValue = _values.get(key);
    // A key stored with a null value never matches, even when the passed value is null.
    return (trackedValue != null) && trackedValue.equals(value);
  }

  /**
   * @return tracked value associated with given key or null if such key was not added.
   */
  public Object getValue(Object key) {
    return _values.get(key);
  }

  /**
   * @return <code>true</code> if this set is tracking specified value, false otherwise.
   */
  public boolean containsKey(Object key) {
    return _values.containsKey(key);
  }

  /**
   * Removes all tracked values.
   */
  public void clearValues() {
    _values.clear();
  }

  /**
   * @return tracked values map.
   */
  public HashMap<Object, Object> getValuesMap() {
    return _values;
  }

  /**
   *Removes the key from values map.
   */
  public void removeKey(Object key) {
    _values.remove(key);
  }

  /**
   * Deep clones.
   */
  @Override
  @SuppressWarnings("unchecked")
  public IDeepCloneable deepClone(IdentityHashMap clones) throws CloneNotSupportedException {
    // The shallow clone shares every field until each one is replaced below.
    TrackedSet clone = (TrackedSet)super.clone();

    // The clone is registered before its contents are copied, so cyclic references back to this
    // set resolve to the clone instead of recursing.
    clones.put(this, clone);

    // The copy keeps the same kind of set as the original, so ordering behaviour is preserved.
    clone._trackedSet = UCollection.createSimilar(_trackedSet);
    clone._values = new HashMap<>();
    for (Map.Entry<Object, Object> entry : _values.entrySet()) {
      // Keys and values are copied by reference only; mutable values stay shared between the
      // original and the clone.
      clone._values.put(entry.getKey(), entry.getValue());
    }

    // Regions are copied through the clone map, so regions already cloned elsewhere are reused and
    // shared identity is preserved.
    UDeepCloning.copyValues(clones, _trackedSet, clone._trackedSet);
    clone._listener = UDeepCloning.getClone(clones, _listener);

    return clone;
  }

  /** 
   * Replaces tracked regions with their counterparts from the given map.
   *
   * @param clones     a map containing the replacements
   */
  public void replace(IdentityHashMap<?, ?> clones) {
    // Replacements are collected and added after the loop, because adding during iteration would
    // break the iterator, and a replacement could also be visited again.
    List<Region> replacements = new ArrayList<>();
    for (Iterator<Region> it = _trackedSet.iterator(); it.hasNext();) {
      Region tracked = it.next();
      Region replacement = (Region)clones.get(tracked);
      if (replacement != null) {
        replacements.add(replacement);
        // Regions with no entry in the map stay tracked unchanged.
        it.remove();
      }
    }
    _trackedSet.addAll(replacements);
  }
}
