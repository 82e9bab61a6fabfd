package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.rules.ITrackedSetListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;

/**
 * Listener which is responsible for creating {@link Transition}.
 */
public class PresentationListener implements ITrackedSetListener {
  private String _sPropertyKey;
  private Collection<Transition> _transitions;

  /**
   * Creates a new PresentationListener.
   *
   * @param sPropertyKey is a String which contains Presentation key.
   */
  public PresentationListener( String sPropertyKey ) {
    this( sPropertyKey, new ArrayList<Transition>( 2 ) );
  }

  /**
   * Constructs PresentationListener from specified {@link Collection}.
   *
   * @param sPropertyKey is a String which contains Presentation key.
   * @param transitions the collection that transitions are added to
   */
  public PresentationListener( String sPropertyKey, Collection<Transition> transitions ) {
    _transitions = transitions;
    _sPropertyKey = sPropertyKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void causeRegionFound( Region region ) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void regionRemoved( Region region ) {}

  /**
   * {@inheritDoc}
   */
  @Override
  public void trackingCopied( Region oldRegion, Region newRegion ) {
    // A copy from a region onto itself skips this check and always records a new transition.
    if( !oldRegion.equals( newRegion ) ) {
      for( Transition t : _transitions ) {
        // If a transition already leads from the new region back to the old one, the reverse copy
        // is not recorded, which keeps a round trip from adding a second edge.
        if( t.source().equals( newRegion ) && t.targets().contains( oldRegion ) ) {
          return;
        }
      }
    }
    // The old region is listed first among the targets, so each transition fans out from oldRegion
    // to both itself and newRegion.
    Collection<Region> targetRegions = new ArrayList<Region>( 2 );
    targetRegions.add( oldRegion );
    targetRegions.add( newRegion );
    _transitions.add( new Transition( oldRegion, targetRegions ) );
  }

  /**
   * Returns {@link Transition}s collection.
   *
   * @return {@link Transition}s.
   */
  public Collection<Transition> getTransitions() {
    return _transitions;
  }

  /**
   * Returns the property key.
   *
   * @return property key
   */
  public String getPropertyKey() {
    return _sPropertyKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return new StringBuilder().append( _sPropertyKey ).append( ": " ).append( " Transitions: " ).append( getTransitions() ).toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap shared ) throws CloneNotSupportedException {
    // The clone gets its own transition list, so adding to one listener does not change the other;
    // the Transition objects themselves are shared.
    PresentationListener clone = (PresentationListener)super.clone();
    clone._sPropertyKey = this._sPropertyKey;
    clone._transitions = new ArrayList<>();
    Iterator<Transition> iter = _transitions.iterator();
    while( iter.hasNext() ) {
      Transition value = iter.next();
      clone._transitions.add(value);
    }
    return clone;
  }

}
