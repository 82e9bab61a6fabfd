package com.ellelia.xtest.preference.api;

import java.io.File;
import java.net.URL;
import java.util.Set;

/**
 * A preference store: current values, defaults, an optional parent read through when neither is
 * set, listeners and read-only flags per key.
 */
public interface IParasoftPreferenceStore {

  /**
   * Returns the names of all defined properties in this preference store.
   * Returns the empty array if there are no properties.
   * @return the list of defined properties in this preference store
   */
  String[] preferenceNames();
  
  /** 
   * Returns the names of all defined default properties in this preference store.
   * Returns the empty array if there are no properties.
   * @return the list of default properties in this preference store
   */
  String[] defaultPreferenceNames();

  /**
   * Location of this store as a string.
   */
  String getURL();

// Add/Remove Listeners //////////////////////////////////////////////
  /**
  * @see ParasoftPropertyChangeEvent
  */
  public void addPropertyChangeListener(IParasoftPropertyChangeListener listener);

  /**
   * @see IParasoftPropertiesGroupListener
   */
  public void addPropertiesGroupListener(IParasoftPropertiesGroupListener listener);
  
  /**
   * Returns whether or not a property named <code>sKey</code> exists in this store.
   * @param sKey - a property name
   * @return <code>true</code> if <code>sKey</code> exists, and <code>false</code> otherwise.
   */
  public boolean contains(String sKey);

// Add/Remove Listeners ///////////////////////////////////////////////

  /**
   * Fires a named property change event declared on the underlying properties store.
   * Has no effect if there are no listeners registered.
   * This method should be called where ever a change not induced by the store interface occurs.
   *
   * @param sKey - the property that changed name
   * @param oldValue - the old value or <code>null</code> if not known or not detectable
   * @param newValue - the new value or <code>null</code> if not known or not detectable
   */
  void fireParasoftPropertyChangeEvent(String sKey, Object oldValue, Object newValue);

  /**
   * @throws PreferenceChangeDisallowedException
   */
  public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException;

  /**
   * @see IParasoftPropertiesGroupListener
   */
  public void endPropertiesGroupChange();
  //////////////////////////////////////////////////////////////////////


  /**
   * Returns the current setting of the boolean-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the current setting of the boolean-valued preference
   */
  public boolean getBoolean(String sKey);

  /**
   * Returns the default setting of the boolean-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the boolean-valued preference
   */
  public boolean getDefaultBoolean(String sKey);

  /**
   * Returns the default setting for the double-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the double-valued preference
   */
  public double getDefaultDouble(String sKey);

  /**
   * Returns the default setting for the float-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the float-valued preference
   */
  public float getDefaultFloat(String sKey);

  /**
   * Returns the default setting for the integer-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the integer-valued preference
   */
  public int getDefaultInt(String sKey);

  /**
   * Returns the default setting for the long-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the long-valued preference
   */
  public long getDefaultLong(String sKey);

  /**
   * Returns the default setting for the string-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the default setting of the string-valued preference
   */
  public String getDefaultString(String sKey);

  /**
   * Returns the current setting of the double-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the current setting of the double-valued preference
   */
  public double getDouble(String sKey);

  /**
   * Returns the current setting of the float-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the current setting of the float-valued preference
   */
  public float getFloat(String sKey);

  /**
   * Returns the current setting of the integer-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @return the current setting of the integer-valued preference
   */
  public int getInt(String sKey);

  /**
   * Returns the current setting of the long-valued preference with
   * the name <code>sKey</code>.
   */
  public long getLong(String sKey);

  /**
   * Returns the current setting of the string-valued preference with
   * the name <code>sKey</code>.
   */
  public String getString(String sKey);

  /**
   * Returns whether or not the current value for the given key <code>sKey</code>
   * is the default value.
   *
   * @param sKey - the property name
   * @return
   *   - <code>true</code> if the current value is the
   *   default value
   *   - <code>false</code> if the two are different
   *     or the name is not known.
  */
  public boolean isDefault(String sKey);

  /**
   * Returns whether the preferences in this store has changed and
   * needs saving.
   *
   * @return <code>true</code> if the preference has been modified
   *   but not saved, and <code>false</code> otherwise
  */
  public boolean needsSaving();

  /**
   * Updates the underlying properties store on the backing store.
   */
  public void store() throws PreferenceException;

  /**
   * Opens the backing store; store, reopen and close act on what this opens.
   */
  public void open() throws PreferenceException;
  
  /**
   * Closes any internal resources and releases any file or connection locks.
   */
  public void close() ;

  /**
   * Closes and opens the backing store again, so that values read later reflect its current
   * contents.
   */
  public void reopen() throws PreferenceException;

  /**
   * Puts the value into the store without checking it against the default value.
   * Assumes that all values have been checked by the caller.
   *
   * @param sKey -  name
   * @param newValue - value
   */
  public void putValue(String sKey, String newValue);

  /**
   *@see ParasoftPropertyChangeEvent
   */
  public void removePropertyChangeListener(IParasoftPropertyChangeListener listeners);

  /**
   *@see IParasoftPropertiesGroupListener
   */
  public void removePropertiesGroupListener(IParasoftPropertiesGroupListener listener);

  /**
   * Sets the default value for the double-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
  public void setDefault(String sKey, double newValue);

  /**
   * Sets the default value for the float-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
  public void setDefault(String sKey, float newValue);

  /**
   * Sets the default value for the integer-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
  public void setDefault(String sKey, int newValue);

  /**
   * Sets the default value for the long-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
   public void setDefault(String sKey, long newValue);

  /**
   * Sets the default value for the string-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
   public void setDefault(String sKey, String newValue);

  /**
   * Sets the default value for the boolean-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the default preference value
   */
  public void setDefault(String sKey, boolean newValue);

  /**
   * Removes default value for the property with given sKey.
   *
   * @param sKey - the property name
   */
   public void resetDefault(String sKey);

  /**
   * Sets the current value of the string-valued preference with
   * the name <code>sKey</code>
   * back to its default value.
   *
   * @param sKey - the property name
   */
  public void setToDefault(String sKey);

  /**
   * Sets the current value of the double-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, double newValue);

  /**
   * Sets the current value of the float-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, float newValue);

  /**
   * Sets the current value of the integer-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, int newValue);

  /**
   * Sets the current value of the long-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, long newValue);

  /**
   * Sets the current value of the string-valued preference with
   * the name <code>sKey</code>.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, String newValue);

  /**
   * Sets the current value of the boolean-valued preference with
   * the name <code>sKey</code> to newValue.
   *
   * @param sKey - the property name
   * @param newValue - the new current value
   */
  public void setValue(String sKey, boolean newValue);


  /**
   * Sets the parent preference store. The parent is read from when this preference
   * store does not contain a local or default value.
   *
   * A null parameter removes the reference to the parent store.
   * @param newValue - a file based URL to the parent store
   */
   public void setParent(URL newValue);

/**
   * Sets the parent preference store. The parent is read from when this preference
   * store does not contain a local or default value.
   *
   * A null parameter removes the reference to the parent store.
   * @param newValue - a parent IParasoftPreferenceStore
   */
   public void setParent(IParasoftPreferenceStore newValue) throws IllegalArgumentException;
   /**
    * Sets the parent from a string location; a value the store cannot resolve is refused with
    * IllegalArgumentException.
    */
   public void setParent(String newValue) throws IllegalArgumentException;

    /**
     * Copies all of the parents values into this preference store.
     */
    public void storeFromParent();

   /**
    * @param name
    * @return <code>true</code> if preference store contains <code>name</code> or parent
    * preference store has registered property <code>name</code>.
    */
   public boolean isInherited( String name );

  /**
   * @return Returns the collection of children preference store for this store.
   */
   public Set getChildren();

  /**
   * Removes the given child preference store from this store.
   * @param child
   */
  public void removeChild( IParasoftPreferenceStore child );

  /**
   * Sets the read-only status of a top level property.
   * @param name - a top level property name
   * @param readonly - <code>true</code> is read-only and <code>false</code> otherwise.
   */
  public void setReadOnly( String name, boolean readonly);

  /**
   * Returns read-only status.
   * @param name - property name. If the name does not reference a top level property <code>false</code> is returned.
   * @return <code>true</code> is read-only and <code>false</code> otherwise.
   */
  public boolean isReadOnly( String name );

  /**
   * @return Returns a system file reference to the preferences file
   */
   public File getLocalFile();

   /**
    * Sets property values without retriggering the default value or read-only status interceptors.
    * @param changes
    */
  void patch( ParasoftPropertyChangeEvent[] changes );

  /**
   * Trims the whitespace from the values of all properties in this store.
   */
  public void trimValues();

}
