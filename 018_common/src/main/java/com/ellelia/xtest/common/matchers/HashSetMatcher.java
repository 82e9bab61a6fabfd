package com.ellelia.xtest.common.matchers;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Uses {@link HashMap} to match string parameters.
 * It supports matching only the string parameters
 * that were passed to the constructors verbatim.
 *
 * @param <A> the type of the attached matched object.
 */
public class HashSetMatcher<A> extends AbstractSimpleMatcher<A> {

  /**
   * Keys are the exact strings to match; values are masked associations, so get() returns null
   * only for absent keys.
   */
  private final Map _values = new HashMap();


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * Creates an empty matcher.
   */
  public HashSetMatcher() {
    this( IMatchListener.TRUE_LISTENER );
  }

  /**
   * Creates an empty matcher.
   *
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( "hiding" )
  public HashSetMatcher( IMatchListener listener ) {
    super( listener );
  }

  /**
   * @param valueMap a map of string values and their associated objects to match.
   *                 Every key of this map must be a string to match and its
   *                 corresponding value is the object associated with the key.
   * @exception ClassCastException if any key in the given map is not
   *                               a string.
   * @exception NullPointerException if the given map is
   *                                 <code>null</code>.
   */
  public HashSetMatcher( Map valueMap ) {
    this( valueMap, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param valueMap a map of string values and their associated objects to match.
   *                 Every key of this map must be a string to match and its
   *                 corresponding value is the object associated with the key.
   * @param listener the listener to notify about processes running in this matcher.
   * @exception ClassCastException if any key in the given map is not
   *                               a string.
   * @exception NullPointerException if the given map is
   *                                 <code>null</code>.
   */
  @SuppressWarnings( "unchecked" )
  public HashSetMatcher( Map valueMap, @SuppressWarnings( "hiding" ) IMatchListener listener ) {
    super( listener );
    // Non-string keys throw ClassCastException here; duplicate keys cannot occur in a Map.
    for( Iterator iter = valueMap.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry element = (Map.Entry)iter.next();
      String sValue = (String)element.getKey();
      Object associatedObject = element.getValue();
      // A null associated value is masked, so its key still counts as a match.
      _values.put( sValue, UMatcher.maskNull( associatedObject ) );
    }
  }

  /**
   * @param value the only string parameter.
   */
  public HashSetMatcher( String value ) {
    this( value, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param value the only string parameter.
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( "unchecked" )
  public HashSetMatcher( String value, @SuppressWarnings( "hiding" ) IMatchListener listener ) {
    super( listener );
    // A single string with no association, masked so a lookup on it is non-null.
    _values.put( value, UMatcher.maskNull( null ) );
  }

  /**
   * @param values an array of string parameters.
   * @exception NullPointerException if the given array is <code>null</code>.
   */
  public HashSetMatcher( String[] values ) {
    this( values, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param values an array of string parameters.
   * @param listener the listener to notify about processes running in this matcher.
   * @exception NullPointerException if the given array is <code>null</code>.
   */
  @SuppressWarnings( "unchecked" )
  public HashSetMatcher( String[] values, @SuppressWarnings( "hiding" ) IMatchListener listener ) {
    super( listener );
    // Duplicate strings collapse into one key; a null element becomes a key that matches null
    // input.
    for( String value : values ) {
      _values.put( value, UMatcher.maskNull( null ) );
    }
  }

  /**
   * @param values a collection of string parameters.
   * @exception NullPointerException if the given collection is
   *                                 <code>null</code>.
   */
  public HashSetMatcher( Collection values ) {
    this( values, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param values a collection of string parameters.
   * @param listener the listener to notify about processes running in this matcher.
   * @exception NullPointerException if the given collection is
   *                                 <code>null</code>.
   */
  @SuppressWarnings( { "boxing", "unchecked" } )
  public HashSetMatcher( Collection values, @SuppressWarnings( "hiding" ) IMatchListener listener ) {
    super( listener );
    for( Iterator iter = values.iterator(); iter.hasNext(); ) {
      // Elements are stored without a String cast, so a non-string element simply never matches a
      // String lookup.
      _values.put( iter.next(), UMatcher.maskNull( null ) );
    }
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( @SuppressWarnings( "hiding" ) String value ) {
    // For a missing key the listener gets null; TRUE_LISTENER returns null, meaning no match.
    return _listener.getMatchingObject( _values.get( value ) );
  }

  @Override
  protected String getStringRepresentation() {
    return _values.toString();
  }

}
