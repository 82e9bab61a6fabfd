/*
 * Forwards each IParasoftPreferenceStore method, with the same arguments, to one store fixed at
 * construction, and returns its result or lets its exception pass through. The wrapper keeps no
 * state besides that reference, so values, defaults, listeners, parent links and persistence all
 * live in the wrapped store. Subclasses change behaviour by overriding single methods, as
 * NoPersistentPreferenceStore does with store(). They reach extra interfaces of the wrapped store
 * through getWrappedStore.
 */
package com.ellelia.xtest.preference.api;

import java.io.File;
import java.net.URL;
import java.util.Set;

/**
 * Simple implementation of {@link IParasoftPreferenceStore} wrapper delegation, which implements each interface method
 * to underlying wrapped preference store.
 */
public class ParasoftPreferenceStoreWrapper implements IParasoftPreferenceStore
{
  /**
   * Final and set only by the constructor, so a wrapper always forwards to the same store; there
   * is no null check, so a null here surfaces as a NullPointerException on the first forwarded
   * call.
   */
  private final IParasoftPreferenceStore _wrappedStore;

  /**
   * @param wrappedStore
   */
  public ParasoftPreferenceStoreWrapper(IParasoftPreferenceStore wrappedStore)
  {
    _wrappedStore = wrappedStore;
  }
  
  /**
   * @return the wrapped preference store
   */
  protected IParasoftPreferenceStore getWrappedStore()
  {
    // Protected so that subclasses can test the wrapped store for richer interfaces with
    // instanceof, as ProjectItemPreferenceStoreWrapper does before casting.
    return _wrappedStore;
  }

  public String[] preferenceNames()
  {
    // Names come from the wrapped store, so PreferenceStoreKeysUtil.containsNonDefault gives the
    // same answer for the wrapper and for the store it wraps.
    return _wrappedStore.preferenceNames();
  }
  
  public String[] defaultPreferenceNames()
  {
    return _wrappedStore.defaultPreferenceNames();
  }
  
  public String getURL()
  {
    return _wrappedStore.getURL();
  }

  public void addPropertyChangeListener(IParasoftPropertyChangeListener listener)
  {
    // The wrapper keeps no listener list; the listener is handed to the wrapped store, which
    // decides when to notify it.
    _wrappedStore.addPropertyChangeListener(listener);
  }

  public boolean contains(String sKey)
  {
    return _wrappedStore.contains(sKey);
  }

  public void fireParasoftPropertyChangeEvent(String sKey, Object oldValue, Object newValue)
  {
    // Events fired here reach the listeners registered on the wrapped store, including those added
    // through this wrapper.
    _wrappedStore.fireParasoftPropertyChangeEvent(sKey, oldValue, newValue);
  }

  public boolean getBoolean(String sKey)
  {
    return _wrappedStore.getBoolean(sKey);
  }

  public boolean getDefaultBoolean(String sKey)
  {
    return _wrappedStore.getDefaultBoolean(sKey);
  }

  public double getDefaultDouble(String sKey)
  {
    return _wrappedStore.getDefaultDouble(sKey);
  }

  public float getDefaultFloat(String sKey)
  {
    return _wrappedStore.getDefaultFloat(sKey);
  }

  public int getDefaultInt(String sKey)
  {
    return _wrappedStore.getDefaultInt(sKey);
  }

  public long getDefaultLong(String sKey)
  {
    return _wrappedStore.getDefaultLong(sKey);
  }

  public String getDefaultString(String sKey)
  {
    return _wrappedStore.getDefaultString(sKey);
  }

  public double getDouble(String sKey)
  {
    return _wrappedStore.getDouble(sKey);
  }

  public float getFloat(String sKey)
  {
    return _wrappedStore.getFloat(sKey);
  }

  public int getInt(String sKey)
  {
    return _wrappedStore.getInt(sKey);
  }

  public long getLong(String sKey)
  {
    return _wrappedStore.getLong(sKey);
  }

  public String getString(String sKey)
  {
    return _wrappedStore.getString(sKey);
  }

  public boolean isDefault(String sKey)
  {
    return _wrappedStore.isDefault(sKey);
  }

  public boolean needsSaving()
  {
    return _wrappedStore.needsSaving();
  }

  public void store() throws PreferenceException
  {
    // NoPersistentPreferenceStore overrides this to do nothing, but open, reopen, close and
    // needsSaving still reach the wrapped store because that subclass overrides only this method.
    _wrappedStore.store();
  }

  public void open() throws PreferenceException
  {
    _wrappedStore.open();
  }

  public void reopen() throws PreferenceException
  {
    _wrappedStore.reopen();
  }

  public void putValue(String sKey, String newValue)
  {
    _wrappedStore.putValue(sKey, newValue);
  }

  public void removePropertyChangeListener(IParasoftPropertyChangeListener listeners)
  {
    _wrappedStore.removePropertyChangeListener(listeners);
  }

  public void setDefault(String sKey, double newValue)
  {
    // Each setDefault and setValue overload forwards to the overload with the same parameter type,
    // chosen at compile time. For example, an int value 5 stays an int call and is not widened to
    // the long overload.
    _wrappedStore.setDefault(sKey, newValue);
  }

  public void setDefault(String sKey, float newValue)
  {
    _wrappedStore.setDefault(sKey, newValue);
  }

  public void setDefault(String sKey, int newValue)
  {
    _wrappedStore.setDefault(sKey, newValue);
  }

  public void setDefault(String sKey, long newValue)
  {
    _wrappedStore.setDefault(sKey, newValue);
  }

  public void setDefault(String sKey, String defaultObject)
  {
    _wrappedStore.setDefault(sKey, defaultObject);
  }

  public void setDefault(String sKey, boolean newValue)
  {
    _wrappedStore.setDefault(sKey, newValue);
  }

  public void resetDefault(String sKey)
  {
    _wrappedStore.resetDefault(sKey);
  }

  public void setToDefault(String sKey)
  {
    _wrappedStore.setToDefault(sKey);
  }

  public void setValue(String sKey, double newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setValue(String sKey, float newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setValue(String sKey, int newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setValue(String sKey, long newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setValue(String sKey, String newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setValue(String sKey, boolean newValue)
  {
    _wrappedStore.setValue(sKey, newValue);
  }

  public void setParent(URL the_url)
  {
    // All three setParent overloads forward unchanged, and an IllegalArgumentException thrown by
    // the wrapped store reaches the caller.
    _wrappedStore.setParent(the_url);
  }

  public void setParent(IParasoftPreferenceStore parent) throws IllegalArgumentException
  {
    _wrappedStore.setParent(parent);
  }

  public void setParent(String parent_url) throws IllegalArgumentException
  {
    _wrappedStore.setParent(parent_url);
  }

  public void storeFromParent()
  {
    _wrappedStore.storeFromParent();
  }

  public boolean isInherited(String name)
  {
    return _wrappedStore.isInherited(name);
  }

  public Set getChildren()
  {
    // Returns the wrapped store's set as given; this method makes no copy of its own.
    return _wrappedStore.getChildren();
  }

  public void removeChild(IParasoftPreferenceStore child)
  {
    _wrappedStore.removeChild(child);
  }

  public void setReadOnly(String name, boolean readonly)
  {
    _wrappedStore.setReadOnly(name, readonly);
  }

  public boolean isReadOnly(String name)
  {
    return _wrappedStore.isReadOnly(name);
  }

  public File getLocalFile()
  {
    return _wrappedStore.getLocalFile();
  }

  public void patch(ParasoftPropertyChangeEvent[] changes) {
    _wrappedStore.patch(changes);
  }  
  
  /**
   * {@inheritDoc}
   */
  public void trimValues() {
    _wrappedStore.trimValues();
  }
  
  public void addPropertiesGroupListener(IParasoftPropertiesGroupListener listener)
  {
    _wrappedStore.addPropertiesGroupListener(listener);
  }

  public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException
  {
    // A PreferenceChangeDisallowedException from the wrapped store, for example one raised by a
    // group listener, reaches the caller unchanged.
    _wrappedStore.beginPropertiesGroupChange();
  }

  public void endPropertiesGroupChange()
  {
    _wrappedStore.endPropertiesGroupChange();
  }

  public void removePropertiesGroupListener(IParasoftPropertiesGroupListener listener)
  {
    _wrappedStore.removePropertiesGroupListener(listener);
  }

  public void close() {
    // Closing the wrapper closes the wrapped store itself, not just this view of it.
    _wrappedStore.close();
  }
}
