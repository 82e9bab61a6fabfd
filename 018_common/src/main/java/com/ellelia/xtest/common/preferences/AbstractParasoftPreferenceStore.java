package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPropertiesGroupListener;
import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;
import com.ellelia.xtest.preference.api.PreferenceChangeDisallowedException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractParasoftPreferenceStore implements IParasoftPreferenceStore {

  /** Property listeners. */
  protected final Set<IParasoftPropertyChangeListener> _listeners = Collections.synchronizedSet( new HashSet<>() );
  /** Property group listeners. */
  private final Set<IParasoftPropertiesGroupListener> _propertiesGroupListeners = Collections.synchronizedSet( new HashSet<>() );

  /**
   * Adds a listener notified when a properties group change begins and ends.
   * If the listener is already added, this call does nothing.
   * @param listener A preferences group change listener
   * 
   */
  public void addPropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
    _propertiesGroupListeners.add( listener );
  }

  /**
   * Begin a transaction of a properties group change.
   * <p>
   * Calls {@link IParasoftPropertiesGroupListener#beginPropertiesChange()} for all listeners.
   * If any listener disallows the preference change, the
   * {@link PreferenceChangeDisallowedException} is thrown.
   * 
   */
  public void beginPropertiesGroupChange() throws PreferenceChangeDisallowedException {
    // Iterates a snapshot, so listeners can add or remove themselves during the callback.
    Iterator<IParasoftPropertiesGroupListener> it = createSafePropertiesGroupListenersIterator();
    while( it.hasNext() ) {
      IParasoftPropertiesGroupListener listener = it.next();
      // An exception from any listener stops the loop, and later listeners are not notified.
      listener.beginPropertiesChange();
    }
  }

  /**
   * End the transaction of a properties group change.
   * <p>
   * Calls {@link IParasoftPropertiesGroupListener#endPropertiesChange()} for all listeners
   * registered through {@link #addPropertiesGroupListener(IParasoftPropertiesGroupListener)}.
   * 
   */
  public void endPropertiesGroupChange() {
    Iterator<IParasoftPropertiesGroupListener> it = createSafePropertiesGroupListenersIterator();
    while( it.hasNext() ) {
      IParasoftPropertiesGroupListener listener = it.next();
      listener.endPropertiesChange();
    }
  }

  /**
   * Delete a preference group listener. If the specified listener did not
   * register to the preference store, this method does nothing.
   * @param listener A preferences group change listener
   * 
   */
  public void removePropertiesGroupListener( IParasoftPropertiesGroupListener listener ) {
    _propertiesGroupListeners.remove( listener );
  }

  /**
   * Adds a property change listener.
   * 
   * @param listener A property change listener
   */
  public void addPropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _listeners.add( listener );
  }

  /**
   * Fires a parasoft property change event.
   * 
   * @param sKey A key of the property which is changed
   * @param oOldValue An old value of the property
   * @param oNewValue A new value of the property
   */
  public void fireParasoftPropertyChangeEvent( String sKey, Object oOldValue, Object oNewValue ) {
    int operation;
    // Operation codes: 2 means added, 1 means updated, 0 means removed.
    if( null == oOldValue ) {
      // null ==> null -- no change
      if( null == oNewValue ) {
        return;
      }
      // null ==> X -- add
      operation = 2;
    }
    else if( null == oNewValue ) {
      // X ==> null -- removed
      operation = 0;
    }
    else if( oNewValue.equals( oOldValue ) ) {
      // X ==> X and X.equals( X ) -- no change
      return;
    }
    else {
      // X ==> Y -- updated
      operation = 1;
    }

    // copy the listeners to an array to protect against concurrent
    // modification (listeners may be added or removed within a listener method)
    final int size = _listeners.size();
    // Returns before building any events when there are no listeners.
    if( size == 0 ) {
      return;
    }
    // The array is sized by toArray itself, so it holds exactly the listeners present at the copy.
    final IParasoftPropertyChangeListener[] aListeners = _listeners.toArray( new IParasoftPropertyChangeListener[0] );

    // fire property change events
    for( int i = 0; i < aListeners.length; i++ ) {
      IParasoftPropertyChangeListener listener = aListeners[i];
      // Each listener gets its own event object.
      listener.propertyChange( new ParasoftPropertyChangeEvent( operation, this, sKey, oOldValue, oNewValue ) );
    }
  }

  /**
   * Destroys the specified property change listener.
   * Stays quiet if property change listener was not created for this preference store.
   * 
   * @param listener A property change listener
   */
  public void removePropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _listeners.remove( listener );
  }

  private Iterator<IParasoftPropertiesGroupListener> createSafePropertiesGroupListenersIterator() {
    // Copying under the set's lock prevents ConcurrentModificationException while the copy is
    // made.
    synchronized( _propertiesGroupListeners ) {
      return new HashSet<IParasoftPropertiesGroupListener>( _propertiesGroupListeners ).iterator();
    }
  }
}
