package com.ellelia.xtest.common.ui.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** 
 * The common implementation for all action providers which can be extended dynamically, e.g. with a help of listener.
 *
 */
abstract public class AbstractDynamicActionProvider implements IDynamicActionProvider
{
  private final List<IActionLayoutChangedListener> _listeners = new ArrayList<IActionLayoutChangedListener>();
  
  /** 
   * Registers a listener for action layout change. 
   *  
   * @param listener - listener to register. 
   */
  @Override
  public void addActionLayoutChangedListener(IActionLayoutChangedListener listener) {
    // A duplicate is logged and ignored, so each listener is notified once per change.
    if (_listeners.contains(listener)) {
      Logger.getLogger().error("Listener already added"); //$NON-NLS-1$
    } else {
      _listeners.add(listener);      
    }
  }
  
  /**
   * Notifies all listeners about provider's action layout change.
   */
  protected void notifyActionsLayoutChanged() {
    List<IActionLayoutChangedListener> listenersCopy = null;
    // Locks the list only for the copy; listeners run outside the lock, so they may add listeners
    // while being notified.
    synchronized(_listeners) {
      listenersCopy = new ArrayList<IActionLayoutChangedListener>(_listeners);
    }
    Iterator<IActionLayoutChangedListener> listenersIterator = listenersCopy.iterator();
    while(listenersIterator.hasNext()) {
      IActionLayoutChangedListener listener = listenersIterator.next();
      listener.actionsLayoutChanged();
    }
  }
}
