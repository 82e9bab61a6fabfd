package com.ellelia.xtest.preference.api;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Table of preferences: names mapped to {@link ParasoftProperty} values, with optional defaults
 * which {@link #getProperty(String)} consults for a name not set here.
 */
@SuppressWarnings( { "rawtypes", "unchecked" } )
public class ParasoftProperties extends Hashtable
{
  private static final long serialVersionUID = 1L;

  /** Defaults, may be <code>null</code>. */
  protected final ParasoftProperties _defaults;

  public ParasoftProperties()
  {
    this( null );
  }

  public ParasoftProperties( ParasoftProperties defaults )
  {
    super();
    _defaults = defaults;
  }

  /**
   * @return the property of given name, from the defaults if it is not set here, or
   *         <code>null</code>
   */
  public ParasoftProperty getProperty( String sName )
  {
    // A value that is not a ParasoftProperty, put through the raw Hashtable methods, counts as
    // unset, and the defaults are asked instead.
    Object value = get( sName );
    if( value instanceof ParasoftProperty ) {
      return (ParasoftProperty)value;
    }
    return _defaults != null ? _defaults.getProperty( sName ) : null;
  }

  /**
   * @return names of the properties set here
   */
  public Iterator propertyNames()
  {
    return propertyNames( false );
  }

  /**
   * @param bIncludeDefaults <code>true</code> to add the names of the defaults
   * @return names of the properties
   */
  public Iterator propertyNames( boolean bIncludeDefaults )
  {
    Set<Object> names = new LinkedHashSet<Object>();
    if( bIncludeDefaults && _defaults != null ) {
      // Passing true walks the whole chain of defaults. The LinkedHashSet lists the default names
      // first and keeps each name only once.
      for( Iterator it = _defaults.propertyNames( true ); it.hasNext(); ) {
        names.add( it.next() );
      }
    }
    // keySet holds every key here, including keys whose value is not a ParasoftProperty.
    names.addAll( keySet() );
    return names.iterator();
  }

  /**
   * Applies the changes: a removal removes the property, an addition or a change sets it to the new
   * value.
   */
  public synchronized void patch( ParasoftPropertyChangeEvent[] aChanges )
  {
    // The method is synchronized on this table, the same lock Hashtable's own methods take, so
    // other callers see a patch only as a whole. A null name throws NullPointerException from
    // Hashtable.
    for( ParasoftPropertyChangeEvent change : aChanges ) {
      String sName = change.getProperty();
      switch( change.getOp() ) {
        case ParasoftPropertyChangeEvent.REMOVE:
          remove( sName );
          break;
        case ParasoftPropertyChangeEvent.ADD:
        case ParasoftPropertyChangeEvent.CHANGE:
          Object newValue = change.getNewValue();
          if( newValue instanceof ParasoftProperty ) {
            put( sName, newValue );
          } else {
            // Other values are wrapped from their toString. A null new value gives a property
            // holding null.
            put( sName, new ParasoftProperty( newValue != null ? newValue.toString() : null ) );
          }
          break;
        // Unknown operations are ignored.
        default:
          break;
      }
    }
  }
}
