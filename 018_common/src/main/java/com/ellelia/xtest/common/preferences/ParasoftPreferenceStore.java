package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.UURL;
import com.ellelia.xtest.common.collections.CommonsCollectionsUtil;
import com.ellelia.xtest.common.math.UDouble;
import com.ellelia.xtest.common.math.UFloat;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.common.math.ULong;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftProperties;
import com.ellelia.xtest.preference.api.ParasoftProperty;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.ParasoftStorableProperties;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * ParasoftPreferenceStore is a class that will store multiple preferences as key/value pairs.
 * Values can be a double, float, int, long, boolean, or a string. Every ParasoftPreferenceStore has
 * an optional parent which it inherits values from. Values in the current preference store
 * override values in the parent preference store.
 */
public abstract class ParasoftPreferenceStore extends AbstractParasoftPreferenceStore
{
  /**
   * Set of {@link String} keys of properties that should not be inherited from parent.
   * Some properties should be store in every file, for example version, even if they have the same
   * value as the parent property.
   */
  private final static Set<String> UNINHERITABLE_PROPS = Collections.synchronizedSet(new HashSet<String>());

  /**
   * Reference to all loaded preferences
   */
  protected final static Map<String, ParasoftPreferenceStore> ALL_PREFERENCES =
    CommonsCollectionsUtil.createReferenceMap(CommonsCollectionsUtil.MAP_TYPE_HARD,
                                              CommonsCollectionsUtil.MAP_TYPE_WEAK);

  protected static Set<ParasoftPreferenceStore> LOADED_PREFERENCES =
    CommonsCollectionsUtil.createMapBackedSet(new WeakHashMap<ParasoftPreferenceStore, Object>());

  /**
   * Set of child preferences that are dependant upon this one
   */
  protected Set<IParasoftPreferenceStore> _children = new HashSet<IParasoftPreferenceStore>();

  /**
   * Default properties of this store.
   * If store has parent, properties that have the same value as in parent will not be stored
   * unless they have the same value as in _defaultProperties
   */
  protected ParasoftProperties _defaultProperties;

  protected boolean _dirty = false;

  /**
   * parent from which this one derives values.
   * Properties default to those of parent store unless there own entry has same value as the
   * default key value pair
   */
  protected ParasoftPreferenceStore _parent = null;

  /**
   * Values of this preference store.
   * If store has parent, properties that have the same value as in parent will not be stored
   * unless they have the same value as in _defaults
   */
  protected ParasoftProperties _properties;

  /**
   * url for preference properties file
   */
  protected String _url = null;

  private boolean _bStoreDefaults = false;

  public void clear()
  {
    // Names and current values are captured before the properties are cleared, then one
    // set-to-default event fires for each name.
    List<String> keys = new ArrayList<String>();
    List<String> values = new ArrayList<String>();
    Iterator e = _properties.propertyNames();
    while( e.hasNext() ) {
      String sKey = (String)e.next();
      keys.add( sKey );
      values.add( this.getString( sKey ) );
    }
    _properties.clear();
    for( int index = 0; index < keys.size(); index++ ) {
      fireSetToDefault( keys.get( index ), values.get( index ) );
    }
    _dirty = true;
  }

  /**
   * Notifies all listeners about changing all values to its default values.
   * 
   * @param key String key for property that has been changed
   * @param old Old value
   */
  private void fireSetToDefault( String key, String old )
  {
    String def = getString( _defaultProperties, key );
    fireParasoftPropertyChangeEvent( key, old, def );
  }

  /**
   * Copy values into this preference store
   * 
   * @param store Store to copy from
   */
  public void merge( ParasoftPreferenceStore store )
  {
    ParasoftProperties local = store.getLocalValues();
    Iterator e = local.propertyNames();
    while( e.hasNext() ) {
      String key = (String)e.next();
      // The old value is read before putAll, so each event carries the value seen before the
      // merge.
      fireParasoftPropertyChangeEvent( key, getString( key ), getString( local, key ) );
    }
    _properties.putAll( local );
    _dirty = true;
  }

  /**
   * Patch method used for applying patches to system preferences file
   * 
   * @param aChanges Changes to be applied to preferences
   */
  @Override
  public void patch( ParasoftPropertyChangeEvent[] aChanges )
  {
    // Listeners are told about each change before the patch is applied to the local properties.
    for( ParasoftPropertyChangeEvent aChange : aChanges ) {
      for( IParasoftPropertyChangeListener listener : _listeners ) {
        listener.propertyChange( aChange );
      }
    }
    _properties.patch( aChanges );
    _dirty = true;
  }

  /**
   * Return a file handle for the local file that apparently backs this
   * preference store. Will return null if the URL is malformed or does not denote a local file.
   * 
   * @return java.io.File handle to the backing file
   */
  @Override
  public File getLocalFile()
  {
    URL url = null;

    try {
      url = new URL( _url );
    }
    catch( MalformedURLException exception ) {
      // if _url could not be opened because it does not conform to the URL specification,
      // return null to represent an invalid _url
      return null;
    }

    // Only a file URL with an empty host maps straight to a local path. Any other URL returns null
    // on non-Windows platforms.
    boolean bFileWithoutHostName = "file".equals( url.getProtocol() ) && "".equals( url.getHost() );
    if( bFileWithoutHostName ) {
      return UURL.toDecodedFile( url );
    }
    else if( File.separatorChar == '\\' ) { // windows
      // On Windows the text after "file:" is tried as a path, for example a UNC share. It is
      // returned only when it names an existing file.
      String sPrefix = "file:";
      File uncFile = new File( _url.substring( sPrefix.length() ) );
      if( uncFile.isFile() ) {
        return uncFile;
      }
    }
    return null;
  }

  /**
   * Gets a boolean-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return boolean value of property
   */
  @Override
  public boolean getBoolean( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getBoolean( name );
    }
    return getBoolean( _properties, name );
  }

  /**
   * @param props properties to set the defaults to
   */
  public void setDefaults( ParasoftProperties props )
  {
    setProperties( _defaultProperties, props );
  }

  /**
   * @param props properties to set the values to
   */
  public void setValues( ParasoftProperties props )
  {
    setProperties( _properties, props );
  }

  /**
   * notifies all listeners about difference between old state of properties and new state. Order of
   * updating messages is not deterministic.
   * 
   * @param oldProperties the properties representing the old state
   * @param newProperties the properties representing the new state
   */
  private void fireMultiple( Properties oldProperties, Properties newProperties )
  {
    Set<String> done = new HashSet<String>();
    Enumeration<?> e = oldProperties.propertyNames();
    while( e.hasMoreElements() ) {
      String key = (String)e.nextElement();
      fireParasoftPropertyChangeEvent( key, oldProperties.getProperty( key ), newProperties
        .getProperty( key ) );
      done.add( key );
    }
    e = newProperties.propertyNames();
    while( e.hasMoreElements() ) {
      String key = (String)e.nextElement();
      if( !done.contains( key ) ) {
        fireParasoftPropertyChangeEvent( key, oldProperties.getProperty( key ), newProperties
          .getProperty( key ) );
      }
    }

  }

  /**
   * Return default values for this preference store without consulting the parent preference store.
   * 
   * @return defaults
   */
  public ParasoftProperties getDefaults()
  {
    return _defaultProperties;
  }

  public ParasoftProperties getLocalValues()
  {
    return _properties;
  }

  // Exchange default values
  // Some default values can be different than that stored in parent preference store

  /**
   * Set the current default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, double value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Set the current default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, float value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Set the current default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, int value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Set the current default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, long value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Set the current default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, String value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Set the default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void setDefault( String name, boolean value )
  {
    setValue( _defaultProperties, name, value );
  }

  /**
   * Reset the default value for this preference.
   * 
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public void resetDefault( String name )
  {
    _defaultProperties.remove( name );
  }

  /**
   * @see AbstractParasoftPreferenceStore
   */
  @Override
  public boolean isDefault( String name )
  {
    if( hasParent() ) {
      openParent(); // make sure parent is loaded
      // With a parent, a key stored locally is never reported as default. A key absent locally
      // defers to the parent unless it is uninheritable.
      if( !_properties.containsKey( name ) ) { // not stored in local file
        // if UNINHERITABLE_PROPS contains property it cannot be refer to value from parent
        return UNINHERITABLE_PROPS.contains( name ) || _parent.isDefault( name );
      }
    }
    else { // no parent, have to check whether there is not stored in local props
      // With no parent, a key counts as default exactly when it has no local entry.
      return !_properties.containsKey( name );
    }
    return false;
  }

  /**
   * Gets a boolean-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return boolean Default value of property
   */
  @Override
  public boolean getDefaultBoolean( String name )
  {
    // When the parent knows the key, the parent's current value takes precedence over this store's
    // own default.
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getBoolean( name );
    }
    // otherwise return ParasoftPreferenceStore value
    return getBoolean( _defaultProperties, name );
  }

  /**
   * Gets a double-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return double Default value of property
   */
  @Override
  public double getDefaultDouble( String name )
  {
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getDouble( name );
    }
    // otherwise return ParasoftPreferenceStore value
    return getDouble( _defaultProperties, name );
  }

  /**
   * Gets a float-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return float Default value of property
   */
  @Override
  public float getDefaultFloat( String name )
  {
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getFloat( name );
    }
    // otherwise return ParasoftPreferenceStore value
    return getFloat( _defaultProperties, name );
  }

  /**
   * Gets an int-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return int Default value of property
   */
  @Override
  public int getDefaultInt( String name )
  {
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getInt( name );
    }
    // otherwise return ParasoftPreferenceStore value
    return getInt( _defaultProperties, name );
  }

  /**
   * Gets a long-value property.
   * 
   * @param name String name of property whose value to obtain
   * @return long Default value of property
   */
  @Override
  public long getDefaultLong( String name )
  {
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getLong( name );
    }
    // otherwise return ParasoftPreferenceStore value
    return getLong( _defaultProperties, name );
  }

  /**
   * Gets a string-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return String default value of property
   */
  @Override
  public String getDefaultString( String name )
  {
    if( _parent != null && _parent.contains( name ) ) {
      return _parent.getString( name );
    }
    // otherwise return ParasoftPreferenceStore values
    return getString( _defaultProperties, name );
  }

  // Gets the property from the current preferences (no default)

  /**
   * Gets a double-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return double Current value of property
   */
  @Override
  public double getDouble( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getDouble( name );
    }
    return getDouble( _properties, name );
  }

  /**
   * Gets a float-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return float Current value of property
   */
  @Override
  public float getFloat( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getFloat( name );
    }
    return getFloat( _properties, name );
  }

  /**
   * Checks whether value for property which name was passed is not defined in current
   * ParasoftPreferenceStore and is inherited from its parent.
   * 
   * @param name String name of property
   * @return True if value of property is inherited from parent false otherwise.
   */
  @Override
  public boolean isInherited( String name )
  {
    //if uninheritable property then it never can be inherited
    if( UNINHERITABLE_PROPS.contains( name ) ) {
      return false;
    }
    boolean inherited;
    // The parent is loaded before it is queried. If the load fails, contains works on whatever
    // state the parent has.
    openParent(); // make sure parent is loaded
    if( hasParent() && _parent.contains( name ) ) {
      /*
       * if parent contains given property and it is readonly we handle property like
       * inherited, too. If property is readonly it cannot be set in current store
       */
      if( _parent.isReadOnly( name ) ) {
        inherited = true;
      }
      else {
        inherited = !isLocallyDefined( name );
      }
    }
    else {
      inherited = false;
    }
    return inherited;
  }

  // gets the property from has this store first then defaults to the parent one
  // which defaults to one of container defaults

  /**
   * Gets an int-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return int Current value of property
   */
  @Override
  public int getInt( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getInt( name );
    }
    return getInt( _properties, name );
  }

  /**
   * Gets a long-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return long Current value of property
   */
  @Override
  public long getLong( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getLong( name );
    }
    return getLong( _properties, name );
  }

  // Set by the container of this ParasoftPreferenceStore

  /**
   * Sets the optional parent of this preferences store.
   * 
   * @param theUrl the URL of the file to use as a parent. Values of this preference store will
   *          override values in the parent.
   */
  @Override
  public void setParent( URL theUrl )
  {
    setParent( theUrl.toString() );
  }

  @Override
  public void setParent( IParasoftPreferenceStore parent ) throws IllegalArgumentException
  {
    // Setting the same parent again is a no-op, so child links are not added twice.
    if( _parent == parent ) {
      return;
    }
    ParasoftPreferenceStore p = (ParasoftPreferenceStore)parent;
    // A store that already has this one as an ancestor would form a cycle, and walking up the
    // chain would then never end.
    if( p != null && p.hasAsAncestor( this ) ) {
      throw new IllegalArgumentException( "Preference files cycle found" );
    }
    // The old parent's child link is removed before the new one is added, so a store is a child of
    // at most one parent.
    if( hasParent() ) {
      _parent.removeChild( this );
    }
    _parent = p;
    if( _parent != null ) {
      _parent.addChild( this );
      openParent();
    }
  }

  @Override
  public void setReadOnly( String name, boolean readonly )
  {
    ParasoftProperty p = _properties.getProperty( name );
    if( p != null && p.isReadOnly() != readonly ) {
      p.setReadOnly( readonly );
    }
  }

  @Override
  public boolean isReadOnly( String name )
  {
    ParasoftProperty p = _properties.getProperty( name );
    if( p != null ) {
      return p.isReadOnly();
    }
    return false;
  }

  /**
   * Gets a string-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @return String Current value of property
   */
  @Override
  public String getString( String name )
  {
    if( isInherited( name ) ) {
      return _parent.getString( name );
    }
    return getString( _properties, name );
  }

  // Resets the value of incoming name.
  // The property will be defaulted

  @Override
  public void setToDefault( String name )
  {
    // Nothing is removed or fired when the value already counts as default.
    if( isDefault( name ) ) {
      return;
    }
    // The old effective value is captured before removal so the event can report it.
    String old = getString( name );
    _properties.remove( name );
    fireSetToDefault( name, old );
    // After removal the key may resolve to the parent, and the reset is then pushed up the chain.
    if( isInherited( name ) ) {
      _parent.setToDefault( name );
    }
    _dirty = true;
  }

  public void setStoreDefaultValues( boolean bStore )
  {
    _bStoreDefaults = bStore;
  }

  /**
   * Accessor for the URL used to load preferences.
   * 
   * @return String the URL for the preferences
   */
  @Override
  public String getURL()
  {
    return _url;
  }

  // Sets the specified property to the incoming value

  /**
   * Sets the current value of the double-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value double to place in property
   */
  @Override
  public void setValue( String name, double value )
  {
    // The old value is the effective one, possibly inherited, so writing a local copy of the same
    // value fires no event. The local entry is still stored either way.
    double old_value = getDouble( name );
    setValue( _properties, name, value );

    // Double.compare treats NaN as equal to NaN and keeps 0.0 and -0.0 apart, unlike the ==
    // operator.
    if( Double.compare( old_value, value ) != 0 ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Sets the current value of the float-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value float to place in property
   */
  @Override
  public void setValue( String name, float value )
  {
    float old_value = getFloat( name );
    setValue( _properties, name, value );

    if( Float.compare( old_value, value ) != 0 ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Sets the current value of the int-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value int to place in property
   */
  @Override
  public void setValue( String name, int value )
  {
    int old_value = getInt( name );
    setValue( _properties, name, value );

    if( old_value != value ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Sets the current value of the long-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value long to place in property
   */
  @Override
  public void setValue( String name, long value )
  {
    long old_value = getLong( name );
    setValue( _properties, name, value );

    if( old_value != value ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Sets the current value of the string-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value String to place in property
   */
  @Override
  public void setValue( String name, String value )
  {
    setValue( name, value, false );
  }

  public void setValue( String name, String value, boolean bSetAlways )
  {
    String old_value = getString( name );

    setValue( _properties, name, value );
    // bSetAlways forces an event and the dirty flag even when the value is unchanged. A null old
    // value always counts as a change.
    if( bSetAlways || (old_value == null || !old_value.equals( value )) ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Sets the current value of the boolean-valued property.
   * 
   * @param name String name of property whose value to obtain
   * @param value boolean to place in property
   */
  @Override
  public void setValue( String name, boolean value )
  {
    boolean old_value = getBoolean( name );
    setValue( _properties, name, value );
    if( old_value != value ) {
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Check if store contain specified value
   * 
   * @param name String name of property
   * @return True if store contain specified value, otherwise false
   */
  @Override
  public boolean contains( String name )
  {
    // Defaults count as well, and the check walks up the parent chain.
    return contains( name, true );
  }

  /**
   * Check if store contain specified value
   * 
   * @param name String name of property
   * @param checkContainInDefault Flag toogle that checking takes also into account default
   *          properties
   * @return True if store contain specified value, otherwise false
   */
  public boolean contains( String name, boolean checkContainInDefault )
  {
    if( !hasParent() ) {
      return containsLocally( name, checkContainInDefault );
    }
    // first try locally - this speeds up queries for properties exiting in current file
    // and prevents parent file from being automatically loaded
    if( containsLocally( name, checkContainInDefault ) ) {
      return true;
    }
    openParent();
    return _parent.contains( name, checkContainInDefault );
  }

  /**
   * Attempts to open the parent if it has not been loaded yet.
   * 
   * @return <code>false</code> if the parent could not be opened, <code>true</code>
   *         otherwise
   */
  public boolean openParent()
  {
    boolean ret = true;
    // A parent is opened only when it is not yet in LOADED_PREFERENCES. A failed open is logged
    // and reported through the return value, not thrown.
    if( hasParent() && !LOADED_PREFERENCES.contains( _parent ) ) {
      try {
        _parent.open();
      }
      catch( PreferenceException pe ) {
        Logger.getLogger().warn( "Cannot load configuration file " + _parent.getURL() + ": " + pe.toString() );
        ret = false;
      }
    }
    return ret;
  }

  /**
   * Checks if this store needs to be saved.
   * 
   * @return <code>true</code> if this store is marked as dirty and <code>false</code> otherwise.
   */
  @Override
  public boolean needsSaving()
  {
    return _dirty;
  }

  /**
   * Fetches the known preference names, this is done by going through the properties of this
   * preference store and adding their names to a list, it is then checked for a parent preference
   * store to which to add its preferences to this list - preferences which are already inherited
   * will be added again however, any duplicates will be removed. The Strings contained in this
   * list are then returned as a string array.
   * 
   * @return String[] preference names
   */
  @Override
  public final String[] preferenceNames()
  {
    Set<String> result = new HashSet<String>();

    // local preferences.
    Iterator e = _properties.propertyNames( false );
    while( e.hasNext() ) {
      Object next = e.next();
      if( next != null ) {
        result.add( next.toString() );
      }
    }

    // adding inherited preferences that do not exist in the current store
    if( hasParent() ) {
      for( String sInheritedName : _parent.preferenceNames() ) {
        if( sInheritedName == null || result.contains( sInheritedName ) ) {
          // inherited preference already added
          continue;
        }
        result.add( sInheritedName );
      }
    }

    return result.toArray( new String[result.size()] );
  }

  /**
   * Works same as {@link #preferenceNames()} but take into account default store only.
   * 
   * @see #preferenceNames()
   */
  @Override
  public final String[] defaultPreferenceNames()
  {
    List<String> list = new ArrayList<String>();

    // local preferences.
    Iterator e = _defaultProperties.propertyNames();
    while( e.hasNext() ) {
      Object next = e.next();
      if( next != null ) {
        list.add( (String)next );
      }
    }

    // adding inherited preferences that do not exist in the current store
    if( hasParent() ) {
      for( String sInheritedName : _parent.defaultPreferenceNames() ) {
        // List.contains makes this check linear for each inherited name.
        if( sInheritedName == null || list.contains( sInheritedName ) ) {
          // inherited preference already added
          continue;
        }
        list.add( sInheritedName );
      }
    }

    return list.toArray( new String[list.size()] );
  }

  /**
   * Store new value of property only if it has been modified. Store should be flushed after change has been done
   */
  @Override
  public void putValue( String name, String value )
  {
    // Nothing is written when the effective value, possibly inherited, already equals the new one.
    // Unlike setValue, this does not add a redundant local copy.
    String old_value = getString( name );
    if( old_value == null || !old_value.equals( value ) ) {
      setValue( _properties, name, value );
      fireParasoftPropertyChangeEvent( name, old_value, value );
      _dirty = true;
    }
  }

  /**
   * Performs some cleanup. This preference store will be dropped from from parent preference store and from loaded
   * preferences. Override this method to provide a specific cleanup implementation.
   */
  public void unload()
  {
    //set null for parents of children in order to remove them from internal parent child data structure
    HashSet<IParasoftPreferenceStore> children = new HashSet<IParasoftPreferenceStore>(_children);
    for( IParasoftPreferenceStore child : children ) {
      child.setParent( (IParasoftPreferenceStore)null );
    }

    // Any entries still left had a setParent that did not detach them, so they are cleared by
    // force.
    if( _children.size() > 0 ) { // children that were not removed...
      Logger.getLogger().error(
        "Found children that were not cleared by setting the parent to null. The childern set is being forcing cleared: "+_children.toString());
      // leave nothing behind (but should not happen...)
      _children.clear();
    }
    
    if( hasParent() ) {
      _parent.removeChild( this );
    }
    
    LOADED_PREFERENCES.remove( this );
    if( _url != null ) {
      // Removal is synchronized on the map, matching access to the shared reference map.
      synchronized( ALL_PREFERENCES ) {
        ALL_PREFERENCES.remove( _url );
      }
    }
  }

  // Gets the property from the current preferences 

  /**
   * Gets a property in the form of a string
   * 
   * @param p Properties to extract value from
   * @param name String name of property to obtain
   * @return String property, null if no property or there is a <code>null</code> value for this
   *         property.
   */
  protected static String getValue( ParasoftProperties p, String name )
  {
    if( p == null ) {
      return null;
    }
    ParasoftProperty property = p.getProperty( name );
    return property != null ? property.getValue() : null;
  }

  /**
   * Gets a boolean-valued property.
   * 
   * @param p Properties to extract value from
   * @param name String name of property whose value to obtain
   * @return boolean Current value of property
   */
  protected static boolean getBoolean( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    if( value == null ) {
      return false;
    }
    // Only the exact string "true" reads as true; "TRUE", " true" and a missing value all read as
    // false.
    if( "true".equals( value ) ) {
      return true;
    }
    return false;
  }

  /**
   * Gets a long-value property.
   * 
   * @param p Properties to extract value from
   * @param name String name of property whose value to obtain
   * @return long Current value of property
   */
  protected static long getLong( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    // A missing or unparsable value yields the fallback of 0.
    return ULong.parseLong( value, 0L );
  }

  /**
   * Gets a double-valued property.
   * 
   * @param p Properties to extract value from
   * @param name String name of property whose value to obtain
   * @return double Current value of property
   */
  protected static double getDouble( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    return UDouble.parseDouble( value, 0.0 );
  }

  /**
   * Gets a float-valued property.
   * 
   * @param p Properties to extract value from
   * @param name String name of property whose value to obtain
   * @return float Current value of property
   */
  protected static float getFloat( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    return UFloat.parseFloat( value, 0.0F );
  }

  /**
   * Gets an int-valued property.
   * 
   * @param p Properties to extract value from
   * @param name String name of property whose value to obtain
   * @return int Current value of property
   */
  protected static int getInt( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    return UInteger.parseInt( value, 0 );
  }

  /**
   * checks if preference was defined locally in this preferences.
   * 
   * @param sName name of preference.
   * @return true if preference was defined locally otherwise false
   */
  protected boolean isLocallyDefined( String sName )
  {
    return _properties.containsKey( sName );
  }

  /**
   * Gets a string-valued property.
   * 
   * @param p Properties to extract values from
   * @param name String name of property whose value to obtain
   * @return String Current value of property
   */
  protected static String getString( ParasoftProperties p, String name )
  {
    String value = getValue( p, name );
    if( value == null ) {
      // A missing value reads as an empty string, never null, so callers cannot tell absent from
      // empty here.
      return "";
    }
    return value;
  }

  /**
   * Sets double-valued properties.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value double to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, double value )
  {
    p.put( name, new ParasoftProperty( Double.toString( value ), false ) );
  }

  /**
   * Sets float-valued property.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value float to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, float value )
  {
    p.put( name, new ParasoftProperty( Float.toString( value ), false ) );
  }

  /**
   * Sets int-valued property.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value int to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, int value )
  {
    p.put( name, new ParasoftProperty( Integer.toString( value ), false ) );
  }

  /**
   * Sets long-valued property.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value long to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, long value )
  {
    p.put( name, new ParasoftProperty( Long.toString( value ), false ) );
  }

  /**
   * Sets String-valued property.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value String to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, String value )
  {
    p.put( name, new ParasoftProperty( value, false ) );
  }

  /**
   * Sets boolean-valued property.
   * 
   * @param p Properties to place values in
   * @param name String name of properties whose value to obtain
   * @param value boolean to place in properties
   */
  protected static void setValue( ParasoftProperties p, String name, boolean value )
  {
    p.put( name, new ParasoftProperty( value ? "true" : "false", false ) );
  }

  protected void addChild( IParasoftPreferenceStore child )
  {
    _children.add( child );
  }

  /**
   * @see ParasoftPreferenceStore#contains(String)
   */
  protected boolean containsLocally( String name )
  {
    return containsLocally( name, true );
  }

  /**
   * @see ParasoftPreferenceStore#contains(String)
   */
  protected boolean containsLocally( String name, boolean checkContainInDefault )
  {
    // && binds tighter than ||, so the defaults are consulted only when checkContainInDefault is
    // true.
    return _properties.containsKey( name ) || checkContainInDefault
      && _defaultProperties.containsKey( name );
  }

  protected boolean hasAsAncestor( ParasoftPreferenceStore store )
  {
    if( this == store ) {
      return true;
    }
    if( !hasParent() ) {
      return false;
    }
    return _parent.hasAsAncestor( store );
  }

  protected boolean hasParent()
  {
    if( _parent != null ) {
      return true;
    }
    return false;
  }

  @Override
  public void removeChild( IParasoftPreferenceStore child )
  {
    _children.remove( child );
  }

  @Override
  public void trimValues()
  {
    // Only locally stored values are trimmed. Inherited ones are left to their own store.
    for( String key : this.preferenceNames() ) {
      if( isLocallyDefined( key ) ) {
        putValue( key, getString( key ).trim() );
      }
    }
  }

  @Override
  public Set<IParasoftPreferenceStore> getChildren()
  {
    // This returns the live set, not a copy.
    return _children;
  }

  @Override
  public void close()
  {
    //Do nothing
  }

  @Override
  public void storeFromParent()
  {
    ParasoftPreferenceStore parent = _parent;
    while( parent != null ) {
      // Each ancestor is loaded before its maps are read. A failed load stops the walk, so farther
      // ancestors are skipped.
      if( !LOADED_PREFERENCES.contains( parent ) ) {
        try {
          parent.open();
        }
        catch( PreferenceException pe ) {
          Logger.getLogger().warn( "Cannot load configuration file " + parent.getURL() + ": " + pe.toString() );
          break;
        }
      }
      for( Iterator<Map.Entry<Object,Object>> iterator = parent._defaultProperties.entrySet().iterator(); iterator
        .hasNext(); ) {
        Map.Entry<Object,Object> entry = iterator.next();
        String sKey = (String)entry.getKey();
        // Nearer stores are visited first and existing keys are never overwritten, so the closest
        // definition wins.
        if( !_defaultProperties.containsKey( sKey ) ) {
          _defaultProperties.put( sKey, entry.getValue() );
        }
      }

      for( Iterator<Map.Entry<Object,Object>> iterator = parent._properties.entrySet().iterator(); iterator
        .hasNext(); ) {
        Map.Entry<Object,Object> entry = iterator.next();
        String sKey = (String)entry.getKey();
        // Property must not exists in current store
        // Also don't save properties with the same value as in ParasoftPreferenceStore default value
        if( !_properties.containsKey( sKey ) ) {

          // Avoid saving properties that have the same value as in default store.
          Object value = entry.getValue();
          String sValue = ((ParasoftProperty)value).getValue();
          if( sValue == null ) {
            Logger.getLogger().warn( "Null value of property " + sKey + " in " + this.getURL() );
            continue;
          }

          ParasoftProperty defaultProperty = _defaultProperties.getProperty( sKey );
          // A parent value equal to this store's default is not copied, because it would be
          // dropped on save anyway.
          if( defaultProperty != null && sValue.equals( defaultProperty.getValue() ) ) {
            continue;
          }

          // put the property into current store
          _properties.put( sKey, entry.getValue() );
        }
      }
      // The walk continues up the whole chain, flattening every ancestor into this store.
      parent = parent._parent;
    }
  }

  /**
   * Stores the preferences into a stream. Store should take into account possibility that defaults will be changed. Reference values
   * in _defaultProperties aren't saved, but the values that doesn't equals defaults are saved even if property doesn't exist in default store.
   * List of uninheritable properties from parent store is checked, too.
   * 
   * @param properties Properties object
   * @param out OutputStream to save the items to
   * @param header String the text to place into the properties as header info
   */
  protected void storeToStream( ParasoftStorableProperties properties, OutputStream out, String header )
    throws IOException
  {
    // Defaults go in first so local values overwrite them; each remaining entry is then kept or
    // removed by the rules below before writing.
    properties.putAll( _defaultProperties );
    properties.putAll( _properties );

    for( Iterator<Map.Entry<Object,Object>> iterator = properties.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<Object,Object> entry = iterator.next();
      String sKey = (String)entry.getKey();
      // Uninheritable keys are always written, even when they equal the parent or default value,
      // so every file keeps its own copy.
      if( isUninheritableProperty( sKey ) ) {
        continue;
      }
      String sValue = ((ParasoftProperty)entry.getValue()).getValue();
      if( sValue == null ) {
        Logger.getLogger().warn( "Null value of property " + sKey + " in " + this.getURL() );
        continue;
      }
      if( _defaultProperties.containsKey( sKey ) ) {
        if( _properties.containsKey( sKey ) ) {

          ParasoftProperty value = _properties.getProperty( sKey );
          ParasoftProperty defaultValue = _defaultProperties.getProperty( sKey );
          // If defaults have changed we have to serialize property
          if( !value.getValue().equals( defaultValue.getValue() ) ) {
            continue;
          }
        }

        // With no parent and default storing off, a key present in the defaults is dropped. A
        // local value reaching here equals its default, so nothing is lost.
        if( _parent == null && !_bStoreDefaults ) {
          // if anything has been changed - property will be in current PreferenceStore and still
          // have to match the old default value.
          // So ignore it
          iterator.remove();
          continue;
        }
      }

      if( _parent != null ) {
        // When the parent reports the key at its default, the entry is written only if it differs
        // from the parent's default string.
        if( _parent.isDefault( sKey ) ) {
          if( sValue.equals( _parent.getDefaultString( sKey ) ) ) {
            iterator.remove();
          }
          continue;
        }
        // Values equal to the parent's current value are dropped, and so are entries that came
        // only from this store's defaults. Only local overrides of the parent remain.
        if( sValue.equals( _parent.getString( sKey ) ) || !_properties.containsKey( sKey ) ) {
          iterator.remove();
        }
      }
    }
    properties.store( out, header );
    // The store counts as saved only after the write succeeds; an IOException from store leaves it
    // dirty.
    _dirty = false;
  }

  /**
   * Adds new keys of properties to set of uninheritable properties
   * @see #UNINHERITABLE_PROPS
   */
  public static void addUninheritableProperties( String[] props )
  {
    UNINHERITABLE_PROPS.addAll( Arrays.asList( props ) );
  }

  /**
   * Checks whether property is uninheritable
   * @see #UNINHERITABLE_PROPS
   * @param sKey key to verify
   * @return true if properties is uninheritable, otherwise false 
   */
  public static boolean isUninheritableProperty( String sKey )
  {
    return UNINHERITABLE_PROPS.contains( sKey );
  }

  /**
   * Implementation of method for settings properties.
   * @param propertiesToSet properties container to set
   * @param properties properties to set
   */
  private void setProperties( ParasoftProperties propertiesToSet, ParasoftProperties properties )
  {
    // Effective values before and after are snapshotted, including inherited names, so one event
    // fires for each key whose effective value may have changed.
    Properties oldProperties = new Properties();
    String[] names = this.preferenceNames();
    for( int index = 0, numberOfNames = names.length; index < numberOfNames; index++ ) {
      oldProperties.setProperty( names[index], getString( names[index] ) );
    }
    propertiesToSet.clear();
    propertiesToSet.putAll( properties );
    names = this.preferenceNames();
    Properties newProperties = new Properties();
    for( int index = 0, numberOfNames = names.length; index < numberOfNames; index++ ) {
      newProperties.setProperty( names[index], getString( names[index] ) );
    }
    fireMultiple( oldProperties, newProperties );
  }

  /**
   * Unloads store for specified url.
   * @param sUrl Url of preference store to unload
   * @return true if store has been unloaded, otherwise false
   * @see ParasoftPreferenceStore#unload()
   */
  public static synchronized boolean unloadStore( String sUrl )
  {
    // Unloading runs under the class lock, and unload itself also locks ALL_PREFERENCES.
    ParasoftPreferenceStore store = ALL_PREFERENCES.get( sUrl );
    if( store != null ) {
      store.unload();
      return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return new StringBuilder().append( "ParasoftPreferenceStore[_url=" ).append( getURL() ).append( ']' ).toString();
  }
}
