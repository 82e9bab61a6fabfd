package com.ellelia.xtest.common.ui.testassist;

import com.ellelia.xtest.common.ui.testassist.page.status.actions.ITestAssistAction;
import com.ellelia.xtest.common.ui.testassist.testgen.ITestClassProvider;

import java.util.List;

/**
 * Service provided by the IDE for plugins.
 *
 */
public interface IAssistantIDEService {

  /**
   * Returns list of all actions registered for display from plugins.
   * @return actions
   */
  public List<ITestAssistAction> getTestAssistActions();

  /**
   * Returns test class provider.
   * @return provider
   */
  public ITestClassProvider getTestClassProvider();

  /**
   * Add listener for context changes.
   * @param testCtxListener listener
   */
  public void addTestContextListener(ITestContextListener testCtxListener);

  /**
   * Remove listener for context changes.
   * @param testCtxListener listener
   */
  public void removeTestContextListener(ITestContextListener testCtxListener);
}
