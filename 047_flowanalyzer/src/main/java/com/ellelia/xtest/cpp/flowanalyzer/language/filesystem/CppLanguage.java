package com.ellelia.xtest.cpp.flowanalyzer.language.filesystem;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppPrimitiveGeneralType;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppPrimitiveGeneralType.Kind;
import com.ellelia.xtest.cpp.flowanalyzer.language.UCppModelElementName;
import com.ellelia.xtest.language.api.ILanguage;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageDialect;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The C/C++ language ("cpp"): its fundamental types and the properties of the compiled target
 * that the parser reports (size of a byte, signedness of char). The sizes of the fundamental types
 * are the usual ones of a 64 bit target until the parser reports others.
 */
public final class CppLanguage extends LanguageDialect implements ILanguage, Serializable {

  private static final long serialVersionUID = 1L;

  public static final String ID = "cpp"; //$NON-NLS-1$

  /**
   * This map must be declared before the constants below. Static initializers run in textual
   * order, and primitive() puts into it. A LinkedHashMap keeps that order, so getPrimitives lists
   * void first and std::nullptr_t last.
   */
  private static final Map<String, CppPrimitiveGeneralType> _PRIMITIVES = new LinkedHashMap<String, CppPrimitiveGeneralType>();

  /**
   * Sizes are in bytes, for a 64 bit target. For example, long and pointers (nullptr_t) are 8
   * bytes.
   */
  public static final CppPrimitiveGeneralType VOID_TYPE = primitive( "void", 0, Kind.VOID ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType BOOL_TYPE = primitive( "bool", 1, Kind.BOOL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType CHAR_TYPE = primitive( "char", 1, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType SIGNED_CHAR_TYPE = primitive( "signed char", 1, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_CHAR_TYPE = primitive( "unsigned char", 1, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType SHORT_TYPE = primitive( "short", 2, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_SHORT_TYPE = primitive( "unsigned short", 2, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType INT_TYPE = primitive( "int", 4, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_INT_TYPE = primitive( "unsigned int", 4, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType LONG_TYPE = primitive( "long", 8, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_LONG_TYPE = primitive( "unsigned long", 8, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType LONG_LONG_TYPE = primitive( "long long", 8, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_LONG_LONG_TYPE = primitive( "unsigned long long", 8, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType INT128_TYPE = primitive( "__int128", 16, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType UNSIGNED_INT128_TYPE = primitive( "unsigned __int128", 16, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType WCHAR_TYPE = primitive( "wchar_t", 4, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType CHAR16_TYPE = primitive( "char16_t", 2, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType CHAR32_TYPE = primitive( "char32_t", 4, Kind.INTEGRAL ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType FLOAT_TYPE = primitive( "float", 4, Kind.FLOATING ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType DOUBLE_TYPE = primitive( "double", 8, Kind.FLOATING ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType LONG_DOUBLE_TYPE = primitive( "long double", 16, Kind.FLOATING ); //$NON-NLS-1$
  public static final CppPrimitiveGeneralType FLOAT128_TYPE = primitive( "__float128", 16, Kind.FLOATING ); //$NON-NLS-1$
  /**
   * The size of nullptr_t matches the 8 byte pointers of the default target.
   */
  public static final CppPrimitiveGeneralType NULLPTR_TYPE = primitive( "std::nullptr_t", 8, Kind.NULLPTR ); //$NON-NLS-1$

  /**
   * The instance is created after all primitives are registered. readResolve returns it, so there
   * is one language per JVM.
   */
  private static final CppLanguage _INSTANCE = new CppLanguage();

  /**
   * These are volatile so that values set while one dump is read are seen by other threads without
   * locking.
   */
  private volatile int _sizeOfByte = 8;
  private volatile boolean _bCharIsSigned = true;

  private CppLanguage() {}

  public static CppLanguage get() {
    return _INSTANCE;
  }

  /**
   * Registering twice under one name would keep only the last type in the map. Each name here is
   * used once.
   */
  private static CppPrimitiveGeneralType primitive( String sName, int size, Kind kind ) {
    CppPrimitiveGeneralType type = new CppPrimitiveGeneralType( sName, size, kind );
    _PRIMITIVES.put( sName, type );
    return type;
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public boolean areTypesEquivalent( IModelGeneralType type1, IModelGeneralType type2 ) {
    return UModelGeneralType.areTypesEquivalent( type1, type2 );
  }

  @Override
  public IModelGeneralType findPrimitive( String sPrimitiveName ) {
    // Only the names registered above are found. Any other name, including a typedef name, gives
    // null.
    return _PRIMITIVES.get( sPrimitiveName );
  }

  @Override
  public IModelGeneralType getPrimitiveBoolean() {
    return BOOL_TYPE;
  }

  /**
   * Strings are arrays of char, used through "const char *".
   */
  @Override
  public IModelGeneralType getStringType() {
    return CppGeneralTypeFactory.getPointerType( CHAR_TYPE.getConstType() );
  }

  @Override
  public IModelGeneralType[] getPrimitives() {
    // A new array is built on every call, so a caller changing it does not affect the map.
    return _PRIMITIVES.values().toArray( new IModelGeneralType[_PRIMITIVES.size()] );
  }

  @Override
  public String getThisReferenceName() {
    return "this"; //$NON-NLS-1$
  }

  @Override
  public int getSizeOfByte() {
    return _sizeOfByte;
  }

  /**
   * Sets the number of bits in a byte of the compiled target (read from the IL dump).
   */
  public void setSizeOfByte( int sizeOfByte ) {
    // Zero or negative values are ignored and the current value is kept (8 by default).
    if( sizeOfByte > 0 ) {
      _sizeOfByte = sizeOfByte;
    }
  }

  public boolean isCharSigned() {
    return _bCharIsSigned;
  }

  /**
   * Sets whether plain char is signed on the compiled target (read from the IL dump).
   */
  public void setCharIsSigned( boolean bCharIsSigned ) {
    _bCharIsSigned = bCharIsSigned;
  }

  @Override
  public String getMethodNameToDisplay( IModelMethod method ) {
    return UCppModelElementName.getMethodName( method, true );
  }

  @Override
  public String getTestableInputNameToDisplay( ITestableInput input ) {
    // File inputs with a location are shown by their path. Any other input is shown by its name.
    if( input instanceof IFileTestableInput && ((IFileTestableInput)input).getFileLocation() != null ) {
      return ((IFileTestableInput)input).getFileLocation().getPath();
    }
    return input.getName();
  }

  @Override
  public String toString() {
    return ID;
  }

  /**
   * Deserialization yields the single instance. The byte size and char signedness read from the
   * stream are discarded in favour of the current ones.
   */
  private Object readResolve() throws ObjectStreamException {
    return _INSTANCE;
  }
}
