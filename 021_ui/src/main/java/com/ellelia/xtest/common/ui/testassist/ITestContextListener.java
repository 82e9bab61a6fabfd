package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.common.ui.testassist.model.IModelElement;

/**
 * API for informing the test assistant about changes in test context.
 */
public interface ITestContextListener {

  /**
   * Tested element changed.
   * @param tcEvent event
   */
  public void testContextChanged(TestContextEvent tcEvent);

  /**
   * Tested element changed.
   */
  public static class TestContextEvent {
    /**
     * Public final field read directly by listeners; it may be null if the event was built with
     * null.
     */
    public final IModelElement _element;

    /**
     * Constructor.
     * @param element element
     */
    public TestContextEvent(IModelElement element) {
      _element = element;
    }
  }
}
