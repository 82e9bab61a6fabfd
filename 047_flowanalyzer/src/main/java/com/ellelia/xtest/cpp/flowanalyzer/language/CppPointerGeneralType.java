package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A pointer to an object or function of the element type.
 */
public class CppPointerGeneralType extends CppBasePointerGeneralType {

  private static final long serialVersionUID = 1L;

  public CppPointerGeneralType( IModelGeneralType elementType, int size ) {
    // The key is "ptr:" plus the element's key, so each element type gets one pointer key. The
    // name is the element's name followed by " *".
    super( "ptr:" + elementType.getUniqueKey(), elementType.getName() + " *", size, elementType ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @Override
  public boolean isPointer() {
    return true;
  }
}
