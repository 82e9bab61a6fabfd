package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.rules.TrackedSet;

/**
 * PresentationInformation class which stores the keys explicitly as array.<br>
 * <br>
 * Allows for use of {@link ExplicitKeysPresentationInformation#getKey(int)} to
 * get the i-th key specified. Thus, in case of one key:
 * getKey(0) returns this key; getKey(1) returns null.
 * 
 */
public final class ExplicitKeysPresentationInformation extends PresentationInformation {

  private final String[] _keys;

  public ExplicitKeysPresentationInformation( String description, TrackedSet descriptorTrackedSet,
                                              String key ) {
    super( description, descriptorTrackedSet );
    // The single key, even a null one, is stored as a one-element array, so getKey(0) returns it.
    _keys = new String[]{key};
  }

  /**
   * Returns the I-th key or <code>null</code>, if no I-th key was specified.<br>
   * If no keys were specified, all keys are <code>null</code>.
   */
  @Override
  public String getKey( int preceedingStack ) {
    // An index at or past the array length gives null instead of an exception; with one key,
    // getKey(1) returns null.
    if( _keys.length <= preceedingStack ) {
      return null;
    }
    return _keys[ preceedingStack ];
  }

}
