package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Base of the types that designate an object of another type: pointers and references. The
 * designated type is the element type.
 */
public abstract class CppBasePointerGeneralType extends AbstractCppGeneralType {

  private static final long serialVersionUID = 1L;

  /**
   * The element is held through a model id and resolved again on each call to getElementType.
   */
  private final IModelId<IModelGeneralType> _elementType;

  /**
   * The size is the size of the pointer itself; the factory passes the pointer size of the target,
   * not the size of the element.
   */
  protected CppBasePointerGeneralType( String sKey, String sName, int size, IModelGeneralType elementType ) {
    super( sKey, sName, size );
    _elementType = ModelIdFactory.getModelIdentifier( elementType );
  }

  @Override
  public IModelGeneralType getElementType() {
    return _elementType.getModel();
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processModel( "elementType", getElementType() ); //$NON-NLS-1$
  }
}
