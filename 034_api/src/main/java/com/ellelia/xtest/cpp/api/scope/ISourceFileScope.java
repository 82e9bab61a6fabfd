package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.api.build.IBuildData;

import java.util.Collection;

/**
 * Represents C/C++ input file. Provides access to build data and dependent 
 * header files.
 */
public interface ISourceFileScope extends IFileTestableInput {
  /**
   * Returns build data associated with this input file. 
   * 
   * See {@link com.ellelia.xtest.cpp.api.build.IBuildData}
   */
  IBuildData getBuildData();
  
  /**
   * Returns known header files which are related with given input file 
   * @return list containing header files
   */
  Collection<IHeaderFileScope> getHeaderFiles();
  
  /**
   * Stores discovered header files for given source file. 
   * @param headers list containing header files
   */
  void setHeaderFiles(Collection<IHeaderFileScope> headers);
}
