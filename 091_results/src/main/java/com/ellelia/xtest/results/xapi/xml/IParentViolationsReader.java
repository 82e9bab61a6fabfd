package com.ellelia.xtest.results.xapi.xml;

/**
 * Parent of a composed reader, which child readers report back to.
 */
public interface IParentViolationsReader {
  /**
   * Should be called after processing single child item by implementation of {@link IViolationSAXReader}.
   */
  public void itemRead();

  /**
   * Gets test config ID.  Returns <code>-1</code> if test config ID is unknown.
   */
  public int getTestConfigId();

}
