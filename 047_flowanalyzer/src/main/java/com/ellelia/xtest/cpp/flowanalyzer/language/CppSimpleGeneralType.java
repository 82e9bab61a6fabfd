package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * The general type of a class, structure, union or enumeration.
 */
public class CppSimpleGeneralType extends AbstractCppGeneralType {

  private static final long serialVersionUID = 1L;

  private final IModelId<IModelType> _type;

  public CppSimpleGeneralType( IModelType type ) {
    // The size passed here is 0. getSize asks the model type instead and returns this 0 only when
    // that type is not a CppModelType.
    super( "simple:" + type.getUniqueKey(), type.getFullyQualifiedName(), 0 ); //$NON-NLS-1$
    // The type is held as an identifier and resolved again on every call to getSimpleType.
    _type = ModelIdFactory.getModelIdentifier( type );
  }

  @Override
  public boolean isSimple() {
    return true;
  }

  @Override
  public IModelType getSimpleType() {
    return _type.getModel();
  }

  /**
   * The size is the one of the type, known once its definition is read.
   */
  @Override
  public int getSize() {
    IModelType type = getSimpleType();
    return type instanceof CppModelType ? ((CppModelType)type).getSize() : super.getSize();
  }

  @Override
  public IModelGeneralType[] getTypeArguments() {
    IModelType type = getSimpleType();
    // Types that are not CppModelType have no template arguments. EMPTY is returned for them,
    // never null.
    return type instanceof CppModelType ? ((CppModelType)type).getTemplateArguments() : IModelGeneralType.EMPTY;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processModel( "type", getSimpleType() ); //$NON-NLS-1$
  }
}
