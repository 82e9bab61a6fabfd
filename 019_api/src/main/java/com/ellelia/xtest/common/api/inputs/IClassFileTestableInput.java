package com.ellelia.xtest.common.api.inputs;

import com.ellelia.xtest.common.api.IFileTestableInput;

/**
 * Represents single compiled file for Java programs (package&class&jar&war).
 * @see com.ellelia.xtest.common.api.IFileTestableInput
 */
public interface IClassFileTestableInput extends IFileTestableInput
{

  /**
   * Returns Java qualified class name. 
   * @return full java class name, including full path and package names
   */
  String getQualifiedName();


  /**
   * Returns CRC of the compiled class file.
   */
  long getCrcCode();

  
  /**
   * Returns unique identifier of the input.
   */
  int getUniqueId();

}
