package com.ellelia.xtest.cpp.api.scope;

import com.ellelia.xtest.common.api.IFileTestableInput;

/**
 * Represents header file scope.
 */
public interface IHeaderFileScope extends IFileTestableInput {
  
}
