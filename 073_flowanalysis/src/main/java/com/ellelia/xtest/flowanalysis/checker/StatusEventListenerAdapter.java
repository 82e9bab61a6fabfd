package com.ellelia.xtest.flowanalysis.checker;

/**
 * Adapter for listening on flowanalysis specific events.
 */
public class StatusEventListenerAdapter implements IStatusEventListener {

  /**
   * Every callback is a no-op, so subclasses override only the events they care about.
   */
  public StatusEventListenerAdapter() {
    super();
  }

  /* non-javadoc: 
   * @see com.ellelia.xtest.flowanalysis.checker.IStatusEventListener#violationFound(com.ellelia.xtest.flowanalysis.checker.FAViolation)
   */
  public void violationFound(FAViolation violation) {}

  /* non-javadoc: 
   * @see com.ellelia.xtest.flowanalysis.checker.IStatusEventListener#violationSuppressed(com.ellelia.xtest.flowanalysis.checker.FAViolation)
   */
  public void violationSuppressed(FAViolation faViolation) {}
}
