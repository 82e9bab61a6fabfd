/*
 * Process-wide event manager that routes StatusEvent objects to registered listeners by type code.
 * getInstance creates the single instance on first use, under the class lock. send walks the
 * registered listeners, logs and skips any that is not an IStatusEventListener, and hands the
 * event to each remaining one.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.events.AbstractEventManager;
import com.ellelia.xtest.common.events.IListener;

import java.util.Iterator;
import java.util.List;

/**
 * Event manager for events broadcast through its singleton instance.
 * Also handles sending the events to appropriate listeners.
 */
final public class StatusEventManager extends AbstractEventManager {

  private StatusEventManager() {}

  public synchronized static StatusEventManager getInstance() {
    if (_INSTANCE == null) {
      _INSTANCE = new StatusEventManager();
    }
    return _INSTANCE;
  }

  public synchronized void send(StatusEvent event) {
    List<IListener> listeners = getListeners();
    for (Iterator<IListener> iter = listeners.iterator(); iter.hasNext();) {
      Object object = iter.next();
      if (!(object instanceof IStatusEventListener)) {
        Logger.INSTANCE.debug("Unsupported listener: " + object); //$NON-NLS-1$
        continue;
      }
      IStatusEventListener listener = (IStatusEventListener)object;
      send(listener, event);
    }
  }

  /**
   * Type 1 becomes violationFound and type 2 becomes violationSuppressed. Both cast the event to
   * ViolationStatusEvent, so a plain StatusEvent with either type throws ClassCastException. Any
   * other type, including 0, is only logged.
   */
  private static void send(IStatusEventListener listener, StatusEvent event) {
    switch (event.getType()) {
      case StatusEvent.EVENT_TYPE_VIOLATION_FOUND:
        listener.violationFound(((ViolationStatusEvent)event).getViolation());
        break;
      case StatusEvent.EVENT_TYPE_VIOLATION_SUPPRESSED:
        listener.violationSuppressed(((ViolationStatusEvent)event).getViolation());
        break;
      default:
        Logger.INSTANCE.debug("Unsupported event type " + event.getType()); //$NON-NLS-1$
        break;
    }
  }

  private static StatusEventManager _INSTANCE = null;
}
