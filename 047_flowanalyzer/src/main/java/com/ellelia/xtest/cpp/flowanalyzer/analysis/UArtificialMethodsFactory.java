package com.ellelia.xtest.cpp.flowanalyzer.analysis;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppFunctionGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFile;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;

import java.io.File;

/**
 * Creates the functions that stand for code of no function of the source: the initialization of
 * the variables of a file, the construction of the elements of an array, a call through a
 * function pointer. They are artificial, and have no graph unless the builder makes one.
 */
public final class UArtificialMethodsFactory {

  private UArtificialMethodsFactory() {}

  /** Name of the function initializing the variables of a file. */
  public static final String FILE_SCOPE_INITIALIZER_NAME = "__file_scope_initializer"; //$NON-NLS-1$

  /**
   * Returns the function constructing each element of an array with the constructor: it takes the
   * array and the arguments of the constructor.
   */
  public static IModelMethod getArrayInitializer( IModelMethod constructor, ParseContext parseContext ) {
    IModelGeneralType[] aConstructorParameters = constructor.getParameterGeneralTypes();
    String[] asConstructorNames = constructor.getParameterNames();
    // The result has one more parameter than the constructor: the array pointer comes first and
    // the constructor parameters follow. For example, a constructor taking (int, char) on T gives
    // (T*, int, char).
    IModelGeneralType[] aParameterTypes = new IModelGeneralType[aConstructorParameters.length + 1];
    String[] asParameterNames = new String[aParameterTypes.length];
    // Without a declaring type, the array parameter is a pointer to void.
    IModelGeneralType elementType = constructor.getDeclaringType() == null ? CppLanguage.VOID_TYPE
                                                                          : constructor.getDeclaringType().toGeneralType();
    aParameterTypes[0] = CppGeneralTypeFactory.getPointerType( elementType );
    asParameterNames[0] = "array"; //$NON-NLS-1$
    System.arraycopy( aConstructorParameters, 0, aParameterTypes, 1, aConstructorParameters.length );
    System.arraycopy( asConstructorNames, 0, asParameterNames, 1, asConstructorNames.length );
    // The method is keyed by "arrayinit:" plus the constructor's unique key and named after the
    // constructor with "[]" appended. It returns void and belongs to the constructor's parent
    // unit.
    return CppModelFileFactory.getArtificialMethod( "arrayinit:" + constructor.getUniqueKey(), //$NON-NLS-1$
                                                    constructor.getName() + "[]", CppLanguage.VOID_TYPE, aParameterTypes, //$NON-NLS-1$
                                                    asParameterNames, 0, constructor.getParentUnit() );
  }

  /**
   * Returns the function standing for the functions called through a pointer of the function
   * type.
   */
  public static IModelMethod getIndirectCallMethod( CppFunctionGeneralType functionType, ParseContext parseContext ) {
    IModelGeneralType[] aParameterTypes = functionType.getParameterTypes();
    String[] asParameterNames = new String[aParameterTypes.length];
    // Parameters are numbered from 1, so three parameters are named arg1, arg2 and arg3.
    for( int i = 0; i < asParameterNames.length; i++ ) {
      asParameterNames[i] = "arg" + ( i + 1 ); //$NON-NLS-1$
    }
    // The method is keyed by "indirect:" plus the function type's unique key. It keeps the return
    // type and varargs of the type and has no parent file.
    return CppModelFileFactory.getArtificialMethod( "indirect:" + functionType.getUniqueKey(), "(*)", //$NON-NLS-1$ //$NON-NLS-2$
                                                    functionType.getReturnType(), aParameterTypes, asParameterNames,
                                                    functionType.isVarargs() ? UFlags.VARARGS : 0, null );
  }

  /**
   * Returns the function initializing the variables of the file (the dynamic initializations of
   * its global variables).
   */
  public static IModelMethod getFileScopeInitializer( File sourceFile, ParseContext parseContext ) {
    CppModelFile file = CppModelFileFactory.getFile( sourceFile, parseContext );
    // The method is keyed by "init:" plus the file identifier. It takes no parameters, returns
    // void, and is flagged as a file scope initializer with internal linkage.
    return CppModelFileFactory.getArtificialMethod( "init:" + file.getIdentifier(), FILE_SCOPE_INITIALIZER_NAME, //$NON-NLS-1$
                                                    CppLanguage.VOID_TYPE, new IModelGeneralType[0], new String[0],
                                                    UFlags.FILE_SCOPE_INITIALIZER | UFlags.INTERNAL_LINKAGE, file );
  }
}
