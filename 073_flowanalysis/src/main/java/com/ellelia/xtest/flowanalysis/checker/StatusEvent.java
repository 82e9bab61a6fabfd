/*
 * Event carrying an integer type code that StatusEventManager reads to pick which
 * IStatusEventListener method to call.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.events.AbstractEvent;
import com.ellelia.xtest.common.events.AbstractEventManager;

/**
 * Basic status event objects.
 */
public class StatusEvent extends AbstractEvent {

  final public static int EVENT_TYPE_NONE = 0;

  /** @see IStatusEventListener#violationFound(FAViolation) */
  final public static int EVENT_TYPE_VIOLATION_FOUND = 1;
  
  /**
   * Like type 1, this code makes StatusEventManager cast the event to ViolationStatusEvent, so
   * only that subclass should carry it.
   */
  final public static int EVENT_TYPE_VIOLATION_SUPPRESSED = 2;

  private int _type = EVENT_TYPE_NONE;

  public StatusEvent(int type) {
    super(null);
    _type = type;
  }

  final public int getType() {
    return _type;
  }

  protected AbstractEventManager getEventManager() {
    return StatusEventManager.getInstance();
  }

  protected int getEventType() {
    return 0;
  }
}
