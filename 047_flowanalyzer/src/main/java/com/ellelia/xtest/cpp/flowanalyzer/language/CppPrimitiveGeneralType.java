package com.ellelia.xtest.cpp.flowanalyzer.language;

/**
 * A fundamental type of C/C++: void, bool, the character and integer types, the floating point
 * types and the type of nullptr. One instance per name; its size is the one the parser reported
 * for the compiled target.
 */
public class CppPrimitiveGeneralType extends AbstractCppGeneralType {

  private static final long serialVersionUID = 1L;

  /**
   * Kinds of fundamental types.
   */
  public enum Kind {
    VOID, BOOL, INTEGRAL, FLOATING, NULLPTR
  }

  private final Kind _kind;

  public CppPrimitiveGeneralType( String sName, int size, Kind kind ) {
    // The key is "prim:" plus the name, for example "prim:unsigned int". Two instances built with
    // the same name share one key, whatever their size or kind.
    super( "prim:" + sName, sName, size ); //$NON-NLS-1$
    _kind = kind;
  }

  public Kind getKind() {
    return _kind;
  }

  @Override
  public boolean isPrimitive() {
    return true;
  }

  @Override
  public boolean isVoid() {
    return _kind == Kind.VOID;
  }

  public boolean isNullptr() {
    return _kind == Kind.NULLPTR;
  }

  public boolean isFloating() {
    return _kind == Kind.FLOATING;
  }
}
