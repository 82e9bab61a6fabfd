package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * An array of elements of the element type; a multi dimensional array is an array of arrays. The
 * dimension is -1 when the number of elements is not known (unknown bound, variable length).
 */
public class CppArrayGeneralType extends AbstractCppGeneralType {

  private static final long serialVersionUID = 1L;

  private final IModelId<IModelGeneralType> _elementType;
  private final int _dimension;

  public CppArrayGeneralType( IModelGeneralType elementType, int dimension ) {
    // For example, a dimension of 4 over an element of size 4 gives the key "arr:4:" followed by
    // the element key, a name ending in "[4]" and a size of 16. A dimension of -1 gives "[]" and a
    // size of 0; a dimension of 0, or an element of unknown size, also gives a size of 0.
    super( "arr:" + dimension + ':' + elementType.getUniqueKey(), //$NON-NLS-1$
           elementType.getName() + '[' + ( dimension < 0 ? "" : String.valueOf( dimension ) ) + ']', //$NON-NLS-1$
           dimension > 0 && elementType.getSize() > 0 ? dimension * elementType.getSize() : 0 );
    _elementType = ModelIdFactory.getModelIdentifier( elementType );
    _dimension = dimension;
  }

  @Override
  public boolean isArray() {
    return true;
  }

  @Override
  public IModelGeneralType getElementType() {
    return _elementType.getModel();
  }

  @Override
  public int[] getDimensions() {
    // Each level holds one dimension. The further dimensions of a multi-dimensional array are
    // found on its element types.
    return new int[] { _dimension };
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processModel( "elementType", getElementType() ); //$NON-NLS-1$
    processor.processInt( "dimension", _dimension ); //$NON-NLS-1$
  }
}
