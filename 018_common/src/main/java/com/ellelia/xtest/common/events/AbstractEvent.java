package com.ellelia.xtest.common.events;

/**
 * Base class for events, optionally paired as started-ended events.
 */
public abstract class AbstractEvent {

  /**
   * Event type of a singleton event - not a started-ended event.
   */
  protected static final int I_TYPE_SINGLETON = 0;

  /**
   * Event type of "started" event.
   */
  protected static final int I_TYPE_STARTED = 1;

  /**
   * Event type of "ended" event.
   */
  protected static final int I_TYPE_ENDED = 2;

  // total number of event types
  protected static final int I_COUNT_TYPE = 3;

  /**
   * For an ended event this holds the matching started event rather than a parent; other types
   * hold the parent.
   */
  private AbstractEvent _event = null;

  /**
   * Constructor protected to force it to be inherited.
   * @param event Parent event.
   */
  protected AbstractEvent( AbstractEvent event ) {
    _event = event;
  }

  /**
   * Obtains current parent event.
   * @return Parent event, may be null.
   */
  public final AbstractEvent getEventParent() {
    // An ended event reports the parent of its started event, so both halves of a pair share one
    // parent.
    if( getEventType() == I_TYPE_ENDED && getEventStart() != null ) {
      return getEventStart().getEventParent();
    }
    return _event;
  }

  /**
   * Obtains current starting event.
   * Returns null, if this event is not the ended event of a started-ended event pair.
   * @return Current corresponding starting event, may be null.
   */
  protected final AbstractEvent getEventStart() {
    // Only ended events keep their start in the shared field, so other types return null.
    if( getEventType() == I_TYPE_ENDED ) {
      return _event;
    }
    return null;
  }

  /**
   * Obtains type of this event.
   * @return Type of event.
   */
  protected abstract int getEventType();

  /**
   * Obtains the event manager we are dealing with in the current thread.
   * @return Event manager.
   */
  protected abstract AbstractEventManager getEventManager();

}
