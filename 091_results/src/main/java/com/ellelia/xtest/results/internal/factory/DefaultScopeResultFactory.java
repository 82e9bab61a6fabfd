package com.ellelia.xtest.results.internal.factory;

import com.ellelia.xtest.results.factory.AbstractScopeResultFactory;
import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;

/**
 * Factory of the scope results. The engine stores no project info results of its own, so it
 * offers no storage.
 */
public class DefaultScopeResultFactory extends AbstractScopeResultFactory {

  public static final String ID = "com.ellelia.xtest.checkers.api.scope.factory"; //$NON-NLS-1$

  /**
   * Package-private so the execution factory in this package can report the same owner.
   */
  static final String OWNER_ID = "com.ellelia.xtest.results"; //$NON-NLS-1$

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public String getOwnerId() {
    return OWNER_ID;
  }

  @Override
  protected IResultXmlStorage createProjectInfoStorage() {
    // Null means this factory has no project info storage.
    return null;
  }

}
