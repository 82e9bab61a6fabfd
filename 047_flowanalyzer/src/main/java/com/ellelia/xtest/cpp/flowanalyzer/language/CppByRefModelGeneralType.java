package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * A C++ reference (lvalue "T&" or rvalue "T&&") to an object of the element type.
 */
public class CppByRefModelGeneralType extends CppBasePointerGeneralType {

  private static final long serialVersionUID = 1L;

  private final boolean _bRvalue;

  public CppByRefModelGeneralType( IModelGeneralType elementType, boolean bRvalue, int size ) {
    // The prefix keeps "T&" and "T&&" of the same type apart, so the two are shared separately.
    super( ( bRvalue ? "rref:" : "ref:" ) + elementType.getUniqueKey(), //$NON-NLS-1$ //$NON-NLS-2$
           elementType.getName() + ( bRvalue ? " &&" : " &" ), size, elementType ); //$NON-NLS-1$ //$NON-NLS-2$
    _bRvalue = bRvalue;
  }

  public boolean isRvalueReference() {
    return _bRvalue;
  }

  @Override
  public boolean isByRef() {
    // isReference stays false: in this model a reference type is the ReferenceModelGeneralType
    // made by getReferenceType.
    return true;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processBoolean( "rvalue", _bRvalue ); //$NON-NLS-1$
  }
}
