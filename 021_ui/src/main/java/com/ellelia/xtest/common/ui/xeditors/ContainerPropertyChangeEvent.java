package com.ellelia.xtest.common.ui.xeditors;

import com.ellelia.xtest.preference.api.ParasoftPropertyChangeEvent;

/**
 * Event that contains IXContainer as source of this event and also contains (wrapped) original event. 
 */
public class ContainerPropertyChangeEvent extends ParasoftPropertyChangeEvent {
  
  private static final long serialVersionUID = -1L;

  private ParasoftPropertyChangeEvent _wrappedEvent = null;
  
  /**
   * New event instance which wraps event source case that source in it should be container not
   * source of wrapped event.
   *
   * @param source Container which becomes the source of this event.
   * @param eventToWrap Event which should be wrapped.
   */
  public ContainerPropertyChangeEvent( IXBaseContainer source, ParasoftPropertyChangeEvent eventToWrap ) {
    // Operation, property and values are copied from the wrapped event; only the source is
    // replaced with the container.
    super( eventToWrap.getOp(), source, eventToWrap.getProperty(), eventToWrap.getOldValue(), eventToWrap.getNewValue() );
    _wrappedEvent = eventToWrap;
  }
  
  /**
   * New event instance which wraps event source case that source in it should be container not
   * source of wrapped event.
   *
   * @param source Container which becomes the source of this event.
   * @param eventToWrap Event which should be wrapped.
   */
  public ContainerPropertyChangeEvent( IXScrollable source, ParasoftPropertyChangeEvent eventToWrap ) {
    // Same wrapping as for a container source, used when the forwarding component is a scrollable.
    super( eventToWrap.getOp(), source, eventToWrap.getProperty(), eventToWrap.getOldValue(), eventToWrap.getNewValue() );
    _wrappedEvent = eventToWrap;
  }

  /**
   * Gets wrapped event. 
   *
   * @return Wrapped event.
   */
  public ParasoftPropertyChangeEvent getWrappedEvent() {
    return _wrappedEvent;
  }

}
