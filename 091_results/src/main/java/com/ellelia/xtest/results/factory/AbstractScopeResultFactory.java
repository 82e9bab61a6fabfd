/*
 * Gives scope-result factories a cached storage array that holds at most the one project-info
 * storage a subclass creates. getResultStorages builds the array once under the instance lock, and
 * getProjectInfoStorage keeps the created storage so later calls reuse it.
 */
package com.ellelia.xtest.results.factory;

import com.ellelia.xtest.results.xapi.xml.IResultXmlStorage;

/**
 * Base for factories which create scope results.
 */
public abstract class AbstractScopeResultFactory implements IResultFactory {

  protected AbstractScopeResultFactory() {}

  /**
   * @see com.ellelia.xtest.results.factory.IResultFactory#getResultStorages()
   */
  public synchronized IResultXmlStorage[] getResultStorages() {
    // Once the array is set it is never rebuilt, so an empty array stays empty even if a storage
    // appears later.
    if( _aStorages == null ) {
      IResultXmlStorage projectInfo = getProjectInfoStorage();
      // A null storage gives an empty array rather than a null element; the second call returns
      // the cached storage.
      _aStorages = (projectInfo == null) ? new IResultXmlStorage[] {} : new IResultXmlStorage[] { getProjectInfoStorage() };
    }
    return _aStorages;
  }

  protected IResultXmlStorage getProjectInfoStorage() {
    // A null result is not cached, so createProjectInfoStorage runs again on the next call.
    if( _progectInfoStorage == null ) {
      _progectInfoStorage = createProjectInfoStorage();
    }
    return _progectInfoStorage;
  }

  protected abstract IResultXmlStorage createProjectInfoStorage();

  private IResultXmlStorage _progectInfoStorage = null;
  private IResultXmlStorage[] _aStorages = null;

}
