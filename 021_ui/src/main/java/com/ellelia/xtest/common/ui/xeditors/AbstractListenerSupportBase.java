package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.IParasoftPropertyChangeListener;
import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps property change listeners and tells them about events.
 */
public abstract class AbstractListenerSupportBase {

  /**
   * Copy-on-write, so firing loops over a snapshot and listeners may add or remove listeners
   * during an event. addIfAbsent keeps each listener once.
   */
  private final CopyOnWriteArrayList<IParasoftPropertyChangeListener> _listeners =
    new CopyOnWriteArrayList<IParasoftPropertyChangeListener>();

  public void addPropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _listeners.addIfAbsent( listener );
  }

  public void removePropertyChangeListener( IParasoftPropertyChangeListener listener ) {
    _listeners.remove( listener );
  }

  public void removePropertyChangeListeners() {
    // Removes every listener, including those added by other code.
    _listeners.clear();
  }

  /**
   * @return the listeners (a snapshot; removing through it is not supported)
   */
  protected Iterator<IParasoftPropertyChangeListener> getPropertyChangeListeners() {
    return _listeners.iterator();
  }

  /**
   * Tells every listener about the event.
   */
  protected void firePropertyChangeEvent( ParasoftPropertyChangeEvent event ) {
    for( IParasoftPropertyChangeListener listener : _listeners ) {
      // Nothing is caught here, unlike AbstractMarkerManager, so an exception from one listener
      // stops the event for the later ones.
      listener.propertyChange( event );
    }
  }
}
