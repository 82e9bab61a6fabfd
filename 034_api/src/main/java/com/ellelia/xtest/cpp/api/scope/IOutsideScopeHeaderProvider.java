package com.ellelia.xtest.cpp.api.scope;

import java.util.Collection;

/**
 * Provides access to list of header files which are involved in scope which 
 * should be analyzed by Testsuite but these header files are outside current 
 * scope.
 */
public interface IOutsideScopeHeaderProvider {

  /**
   * @return list of outside scope header files
   */
  public Collection<IHeaderFileScope> getOutsideScopeHeaderFiles();
  
  /**
   * Stores outside scope header files
   * @param headers list containing outside scope header files
   */
  public void setOutsideScopeHeaderFiles(Collection<IHeaderFileScope> headers);
}
