package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UArrays;

import java.util.Arrays;

/**
 * Instances of this class process collected objects
 */
public abstract class StateController {

  private String[] _asStates = null;
  private Collector _collector = null;

  /**
   * Constructs new StateController with provided states.
   *
   * @param asStates states to be set on collected objects.
   */
  protected StateController( String[] asStates ) {
    // Default collector gathers matched objects for these states.
    this( asStates, new Collector() );
  }

  /**
   * Constructs new StateController with provided object collector.
   *
   * @param asStates states to be set on collected objects.
   * @param collector collects objects.
   */
  protected StateController( String[] asStates, Collector collector ) {
    _asStates = asStates;
    _collector = collector;
  }

  /**
   * Returns states collectors sets on collected objects.
   *
   * @return states to be set
   */
  public String[] getStates() {
    return _asStates;
  }

  /**
   * Returns collector object.
   * @return collector
   */
  public Collector getCollector() {
    return _collector;
  }

  @SuppressWarnings( "boxing" )
  public void addMatchedObject( Object node ) {
    _collector.addMatchedObject( node );
  }

  public void reset() {
    _collector.reset();
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality uses only the states; two controllers with different collectors but the same states
    // are equal.
    if( !(obj instanceof StateController) ) {
      return false;
    }
    String[] asStatesToCompare = ((StateController)obj).getStates();
    if( !Arrays.equals( _asStates, asStatesToCompare ) ) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return UArrays.hashCode( _asStates );
  }

}
