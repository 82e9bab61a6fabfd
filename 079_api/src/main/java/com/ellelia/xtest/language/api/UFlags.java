package com.ellelia.xtest.language.api;

/**
 * Flag bits of language model elements (see {@link IModelMember#getFlags()}) and of local variables,
 * and the queries on them. Every query takes the flags value and tells whether its bit is set.
 */
public final class UFlags {

  private UFlags() {
  }

  /**
   * Each flag owns one bit (0 to 27), so flags combine with OR. A new flag needs an unused bit, or
   * queries for the two flags would answer for each other.
   */
  public static final long PUBLIC = 1L << 0;
  public static final long PRIVATE = 1L << 1;
  public static final long PROTECTED = 1L << 2;
  public static final long STATIC = 1L << 3;
  public static final long FINAL = 1L << 4;
  public static final long ABSTRACT = 1L << 5;
  public static final long VIRTUAL = 1L << 6;
  public static final long CONST = 1L << 7;
  public static final long VOLATILE = 1L << 8;
  public static final long CONSTRUCTOR = 1L << 9;
  public static final long DESTRUCTOR = 1L << 10;
  public static final long INTERFACE = 1L << 11;
  public static final long ENUM = 1L << 12;
  public static final long STRUCT = 1L << 13;
  public static final long UNION = 1L << 14;
  public static final long ANONYMOUS = 1L << 15;
  public static final long ARTIFICIAL = 1L << 16;
  public static final long SYNTHETIC = 1L << 17;
  public static final long VARARGS = 1L << 18;
  public static final long INCOMPLETE = 1L << 19;
  public static final long BIT_FIELD = 1L << 20;
  public static final long ENTRY_POINT = 1L << 21;
  public static final long INTERNAL_LINKAGE = 1L << 22;
  public static final long FILE_SCOPE_INITIALIZER = 1L << 23;
  public static final long LAMBDA_METHOD = 1L << 24;
  public static final long LAMBDA_EXPRESSION = 1L << 25;
  public static final long CAPTURED = 1L << 26;
  public static final long DYNAMIC_TYPE = 1L << 27;

  /**
   * Each query tests only its own bit. For example, PUBLIC | STATIC = 9 answers true to both
   * isPublic and isStatic, and flags of 0 answer false to every query. Nothing here keeps PUBLIC,
   * PRIVATE and PROTECTED exclusive.
   */
  public static boolean isPublic( long flags ) {
    return ( flags & PUBLIC ) != 0;
  }

  public static boolean isPrivate( long flags ) {
    return ( flags & PRIVATE ) != 0;
  }

  public static boolean isProtected( long flags ) {
    return ( flags & PROTECTED ) != 0;
  }

  public static boolean isStatic( long flags ) {
    return ( flags & STATIC ) != 0;
  }

  public static boolean isFinal( long flags ) {
    return ( flags & FINAL ) != 0;
  }

  public static boolean isAbstract( long flags ) {
    return ( flags & ABSTRACT ) != 0;
  }

  public static boolean isVirtual( long flags ) {
    return ( flags & VIRTUAL ) != 0;
  }

  public static boolean isConst( long flags ) {
    return ( flags & CONST ) != 0;
  }

  public static boolean isVolatile( long flags ) {
    return ( flags & VOLATILE ) != 0;
  }

  public static boolean isConstructor( long flags ) {
    return ( flags & CONSTRUCTOR ) != 0;
  }

  public static boolean isDestructor( long flags ) {
    return ( flags & DESTRUCTOR ) != 0;
  }

  public static boolean isInterface( long flags ) {
    return ( flags & INTERFACE ) != 0;
  }

  public static boolean isEnum( long flags ) {
    return ( flags & ENUM ) != 0;
  }

  public static boolean isStruct( long flags ) {
    return ( flags & STRUCT ) != 0;
  }

  public static boolean isUnion( long flags ) {
    return ( flags & UNION ) != 0;
  }

  public static boolean isAnonymous( long flags ) {
    return ( flags & ANONYMOUS ) != 0;
  }

  public static boolean isArtificial( long flags ) {
    return ( flags & ARTIFICIAL ) != 0;
  }

  public static boolean isSynthetic( long flags ) {
    return ( flags & SYNTHETIC ) != 0;
  }

  public static boolean isVarargs( long flags ) {
    return ( flags & VARARGS ) != 0;
  }

  public static boolean isIncomplete( long flags ) {
    return ( flags & INCOMPLETE ) != 0;
  }

  public static boolean isBitField( long flags ) {
    return ( flags & BIT_FIELD ) != 0;
  }

  public static boolean isEntryPoint( long flags ) {
    return ( flags & ENTRY_POINT ) != 0;
  }

  public static boolean isInternalLinkage( long flags ) {
    return ( flags & INTERNAL_LINKAGE ) != 0;
  }

  public static boolean isFileScopeInitializer( long flags ) {
    return ( flags & FILE_SCOPE_INITIALIZER ) != 0;
  }

  public static boolean isLambdaMethod( long flags ) {
    return ( flags & LAMBDA_METHOD ) != 0;
  }

  public static boolean isLambdaExpression( long flags ) {
    return ( flags & LAMBDA_EXPRESSION ) != 0;
  }

  public static boolean isCaptured( long flags ) {
    return ( flags & CAPTURED ) != 0;
  }

  public static boolean isDynamicType( long flags ) {
    return ( flags & DYNAMIC_TYPE ) != 0;
  }
}
