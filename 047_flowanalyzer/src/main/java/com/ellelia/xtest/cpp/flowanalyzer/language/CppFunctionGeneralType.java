package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * The type of a function: its return type and parameter types. A function pointer is a pointer to
 * such a type.
 */
public class CppFunctionGeneralType extends AbstractCppGeneralType {

  private static final long serialVersionUID = 1L;

  private final IModelId<IModelGeneralType> _returnType;
  /**
   * The parameter types are resolved again from their ids on each call.
   */
  private final IModelId<IModelGeneralType>[] _parameterTypes;
  private final boolean _bVarargs;

  public CppFunctionGeneralType( IModelGeneralType returnType, IModelGeneralType[] aParameterTypes, boolean bVarargs ) {
    // A function has no object size, so the size is 0. The key covers the return type, every
    // parameter and varargs: a key ending in ",...)" never equals one ending in ")", so f(int) and
    // f(int, ...) are different types.
    super( "fn:" + key( returnType, aParameterTypes, bVarargs ), name( returnType, aParameterTypes, bVarargs ), 0 ); //$NON-NLS-1$
    _returnType = ModelIdFactory.getModelIdentifier( returnType );
    _parameterTypes = ModelIdFactory.getArrayOfModelIdentifiers( aParameterTypes );
    _bVarargs = bVarargs;
  }

  public IModelGeneralType getReturnType() {
    return _returnType.getModel();
  }

  public IModelGeneralType[] getParameterTypes() {
    // A new array is built on each call, so a caller can change it without changing the type.
    IModelGeneralType[] result = new IModelGeneralType[_parameterTypes.length];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = _parameterTypes[i].getModel();
    }
    return result;
  }

  public boolean isVarargs() {
    return _bVarargs;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    super.processElement( processor );
    processor.processModel( "returnType", getReturnType() ); //$NON-NLS-1$
    processor.processArrayOfModels( "parameterTypes", getParameterTypes() ); //$NON-NLS-1$
    processor.processBoolean( "varargs", _bVarargs ); //$NON-NLS-1$
  }

  private static String key( IModelGeneralType returnType, IModelGeneralType[] aParameterTypes, boolean bVarargs ) {
    StringBuilder sb = new StringBuilder( returnType.getUniqueKey() ).append( '(' );
    for( int i = 0; i < aParameterTypes.length; i++ ) {
      // The separator goes only between parameters; with no parameters the key is the return key
      // followed by "()".
      sb.append( i > 0 ? "," : "" ).append( aParameterTypes[i].getUniqueKey() ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    return sb.append( bVarargs ? ",...)" : ")" ).toString(); //$NON-NLS-1$ //$NON-NLS-2$
  }

  private static String name( IModelGeneralType returnType, IModelGeneralType[] aParameterTypes, boolean bVarargs ) {
    StringBuilder sb = new StringBuilder( returnType.getName() ).append( " (" ); //$NON-NLS-1$
    // Varargs reaches the name only as a flag to the shared name builder.
    UCppModelElementName.appendMethodParameters( sb, aParameterTypes, bVarargs ? com.ellelia.xtest.language.api.UFlags.VARARGS : 0, false );
    return sb.toString();
  }
}
