package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.events.IListener;

/**
 * Listener for events on event manager implemented by <code>StatusEventManager</code>.
 * These events describe various state changes of object that exists in flow analysis
 * checker and that need to notify some other components about their status changes.
 * 
 * Event manager is available as the singleton by {@link StatusEventManager#getInstance()}
 */
public interface IStatusEventListener extends IListener {

  /**
   * Notify listener that some violation has been detected.
   * 
   * @param violation that is detected
   */
  public void violationFound(FAViolation violation);

  /**
   * Violation has been suppressed by some component.
   *  
   * @param faViolation that is suppressed
   */
  public void violationSuppressed(FAViolation faViolation);
}
