package com.ellelia.xtest.cpp.api.scope;

import java.util.Collection;

/**
 * Provides access to list of header files necessary to perform C/C++ text 
 * analysis.
 */
public interface ITextAnalysisHeaderProvider {

  /**
   * Stores header files necessary to perform C/C++ text analysis.
   * 
   * @param headers list containing header files
   */
  public void setHeaderFilesForTextAnalysis(Collection<IHeaderFileScope> headers);
  
  /**
   * @return list of header files necessary to perform C/C++ text analysis
   */
  public Collection<IHeaderFileScope> getHeaderFilesForTextAnalysis();
}
