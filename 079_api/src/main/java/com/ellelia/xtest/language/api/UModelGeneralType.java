package com.ellelia.xtest.language.api;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Utility methods for general types.
 * <p>
 * Qualified types follow these conventions of the language models: a const type answers its
 * unqualified form from {@link IModelGeneralType#getNonConstType()} (and itself otherwise), a
 * typedef or a volatile / atomic qualified type answers the type it stands for from
 * {@link IModelGeneralType#getTypedefBaseType()} (null for other types), and a qualified type
 * carries its qualifiers in its name ("const int", "volatile long", "_Atomic int").
 */
public final class UModelGeneralType {

  private UModelGeneralType() {
  }

  /**
   * Matches the fully qualified names of the atomic class types (std::atomic and its aliases).
   */
  public static final Pattern _ATOMIC_TYPE_PATTERN = Pattern.compile( "(std::)?(atomic(<.*>)?|atomic_\\w+)" ); //$NON-NLS-1$

  /**
   * Orders types by name; a null type comes first.
   */
  public static final Comparator<IModelGeneralType> NAME_BASED_COMPARATOR = new Comparator<IModelGeneralType>() {
    @Override
    public int compare( IModelGeneralType type1, IModelGeneralType type2 ) {
      // Null types are compared by the text that getName returns for them, so this never
      // dereferences a null type.
      return getName( type1 ).compareTo( getName( type2 ) );
    }
  };

  /**
   * Compared exactly against the name after typedefs and qualifiers are stripped, so entries must
   * be spelled as getName returns them (one space in "long double").
   */
  private static final Set<String> _FLOATING_POINT_NAMES = new HashSet<String>( Arrays.asList(
    "float", "double", "long double", "decimal", "System.Single", "System.Double", "System.Decimal", //$NON-NLS-1$
    "_Float16", "_Float32", "_Float64", "_Float128", "__float128" ) ); //$NON-NLS-1$

  private static final Set<String> _BOOLEAN_NAMES = new HashSet<String>( Arrays.asList(
    "bool", "boolean", "_Bool", "System.Boolean" ) ); //$NON-NLS-1$

  /**
   * Holds only unsigned types whose names do not start with "unsigned"; those are caught by the
   * prefix test in isUnsigned.
   */
  private static final Set<String> _UNSIGNED_NAMES = new HashSet<String>( Arrays.asList(
    "char16_t", "char32_t", "char8_t", "wchar_t", "System.Byte", "System.UInt16", "System.UInt32", "System.UInt64", //$NON-NLS-1$
    "System.Char", "byte", "ushort", "uint", "ulong", "size_t" ) ); //$NON-NLS-1$

  /**
   * Returns the name of the type, or "null" for null.
   */
  public static String getName( IModelGeneralType type ) {
    return type == null ? "null" : type.getName(); //$NON-NLS-1$
  }

  /**
   * Returns the names of the types, in the same order.
   */
  public static String[] getTypesNames( IModelGeneralType[] aTypes ) {
    // A null array gives an empty array, never null.
    if( aTypes == null ) {
      return new String[0];
    }
    String[] result = new String[aTypes.length];
    for( int i = 0; i < aTypes.length; i++ ) {
      result[i] = getName( aTypes[i] );
    }
    return result;
  }

  public static IModelGeneralType[] toGeneralTypeArray( Set<IModelGeneralType> types ) {
    // The result follows the iteration order of the set.
    return types.toArray( new IModelGeneralType[types.size()] );
  }

  /**
   * Removes typedefs (and the volatile / atomic qualifiers, which are represented like typedefs).
   */
  public static IModelGeneralType stripTypedefs( IModelGeneralType type ) {
    IModelGeneralType result = type;
    // Follows the typedef chain down to the first type without a base; for example, typedef B of
    // typedef A of int gives int.
    while( result != null ) {
      IModelGeneralType base = result.getTypedefBaseType();
      // A type that answers itself as its base ends the walk, so it cannot loop on that type.
      if( base == null || base == result ) {
        break;
      }
      result = base;
    }
    return result;
  }

  /**
   * Removes the const qualifier.
   */
  public static IModelGeneralType stripConst( IModelGeneralType type ) {
    if( type == null ) {
      return null;
    }
    IModelGeneralType nonConst = type.getNonConstType();
    // A null non-const form means the type is kept as it is.
    return nonConst == null ? type : nonConst;
  }

  /**
   * Removes typedefs and the volatile, const and atomic qualifiers.
   */
  public static IModelGeneralType stripTypedefsVolatileConstAndAtomic( IModelGeneralType type ) {
    IModelGeneralType result = type;
    while( result != null ) {
      // Repeats because removing const can expose another typedef ("const MyInt" to "MyInt" to
      // "int"). Stops on the first pass that returns the same object.
      IModelGeneralType stripped = stripConst( stripTypedefs( result ) );
      if( stripped == result ) {
        break;
      }
      result = stripped;
    }
    return result;
  }

  /**
   * Removes typedefs and const qualifiers at every level until neither is left on top.
   */
  public static IModelGeneralType stripTypedefsAndConst( IModelGeneralType type ) {
    IModelGeneralType result = type;
    while( result != null ) {
      // Same walk as stripTypedefsVolatileConstAndAtomic: typedefs, then const, until a pass
      // changes nothing.
      IModelGeneralType stripped = stripConst( stripTypedefs( result ) );
      if( stripped == result ) {
        break;
      }
      result = stripped;
    }
    return result;
  }

  /**
   * Converts a number of elements of {@code sourceType} into the number of elements of
   * {@code targetComponentType} that occupy the same memory: {@code dimension * size(source) /
   * size(target)}, rounded down. When either size is unknown (see
   * {@link #getArrayComponentSize}) the dimension is returned unchanged.
   */
  public static int convertArrayDimension( int dimension, IModelGeneralType sourceType,
                                           IModelGeneralType targetComponentType ) {
    long sourceSize = getArrayComponentSize( sourceType );
    long targetSize = getArrayComponentSize( targetComponentType );
    // getArrayComponentSize answers -1 for an unknown size, so the dimension is kept unscaled.
    if( sourceSize <= 0 || targetSize <= 0 ) {
      return dimension;
    }
    // Multiplies in long before dividing. For example, 10 elements of 4 bytes as 2-byte elements
    // give 10*4/2 = 20, and 3 elements of 1 byte as 4-byte elements give 3/4 = 0.
    return (int)( (long)dimension * sourceSize / targetSize );
  }

  /**
   * Removes a reference (by-ref) level and the const qualifier.
   */
  public static IModelGeneralType stripRefAndConst( IModelGeneralType type ) {
    IModelGeneralType result = stripConst( stripTypedefs( type ) );
    // Only one reference level is removed, and only when it has an element type.
    if( result != null && ( result.isReference() || result.isByRef() ) && result.getElementType() != null ) {
      result = result.getElementType();
    }
    // Const is stripped again because the referenced type may itself be const: "const E&" gives E.
    return stripConst( result );
  }

  private static String getStrippedName( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped == null ? null : stripped.getName();
  }

  public static boolean isConst( IModelGeneralType type ) {
    if( type == null ) {
      return false;
    }
    IModelGeneralType nonConst = type.getNonConstType();
    // Also compares unique keys, so an equal but distinct object for the same type does not count
    // as const.
    if( nonConst != null && nonConst != type && !nonConst.getUniqueKey().equals( type.getUniqueKey() ) ) {
      return true;
    }
    IModelGeneralType base = type.getTypedefBaseType();
    // Const may sit below a typedef, so the check recurses into the base type.
    return base != null && base != type && isConst( base );
  }

  public static boolean isVolatile( IModelGeneralType type ) {
    return hasQualifier( type, "volatile" ); //$NON-NLS-1$
  }

  public static boolean isAtomic( IModelGeneralType type ) {
    if( type == null ) {
      return false;
    }
    // The C "_Atomic" qualifier is found in the name; class atomics (std::atomic) are checked by
    // their fully qualified name.
    if( hasQualifier( type, "_Atomic" ) ) { //$NON-NLS-1$
      return true;
    }
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    IModelType simpleType = stripped != null && stripped.isSimple() ? stripped.getSimpleType() : null;
    return simpleType != null && simpleType.getFullyQualifiedName() != null
           && _ATOMIC_TYPE_PATTERN.matcher( simpleType.getFullyQualifiedName() ).matches();
  }

  private static boolean hasQualifier( IModelGeneralType type, String sQualifier ) {
    for( IModelGeneralType t = type; t != null; ) {
      String sName = t.getName();
      // Matches the qualifier only as a whole word: at the start, between spaces or at the end.
      // "const volatile int" matches through contains.
      if( sName != null && ( sName.startsWith( sQualifier + ' ' ) || sName.contains( ' ' + sQualifier + ' ' )
                             || sName.endsWith( ' ' + sQualifier ) ) ) {
        return true;
      }
      IModelGeneralType base = t.getTypedefBaseType();
      // The qualifier may be on any typedef level; a self-referencing base ends the walk.
      t = ( base == t ) ? null : base;
    }
    return false;
  }

  public static boolean isBoolean( IModelGeneralType type ) {
    String sName = getStrippedName( type );
    return sName != null && _BOOLEAN_NAMES.contains( sName );
  }

  public static boolean isFloatingPointType( IModelGeneralType type ) {
    String sName = getStrippedName( type );
    return sName != null && _FLOATING_POINT_NAMES.contains( sName );
  }

  /**
   * Tells whether the type is an integral primitive type (booleans excluded).
   */
  public static boolean isIntegerType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    // Any primitive other than void, boolean or floating point counts, so char types are integers
    // here.
    return stripped != null && stripped.isPrimitive() && !stripped.isVoid() && !isBoolean( stripped )
           && !isFloatingPointType( stripped );
  }

  public static boolean isUnsigned( IModelGeneralType type ) {
    String sName = getStrippedName( type );
    // The prefix covers "unsigned", "unsigned int", "unsigned long long" and so on.
    return sName != null && ( sName.startsWith( "unsigned" ) || _UNSIGNED_NAMES.contains( sName ) ); //$NON-NLS-1$
  }

  /**
   * Tells whether the type, without typedefs and qualifiers, is primitive.
   */
  public static boolean isTypePrimitive( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped != null && stripped.isPrimitive();
  }

  public static boolean isPointerOrByRef( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped != null && ( stripped.isPointer() || stripped.isByRef() || stripped.isReference() );
  }

  public static boolean isArrayOrPointerOrByRef( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped != null && ( stripped.isArray() || isPointerOrByRef( stripped ) );
  }

  public static boolean isPointerToConstant( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    // Const is checked on the pointee: "const int*" answers true, "int* const" does not.
    return stripped != null && stripped.isPointer() && isConst( stripped.getElementType() );
  }

  /**
   * Tells whether an array can be assigned to a variable of the given (non array) type: a pointer
   * or the root object type.
   */
  public static boolean isArrayTypeAssignableToNonArrayType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    if( stripped == null ) {
      return false;
    }
    // A type parameter or wildcard can take any array.
    if( stripped.isPointer() || stripped.isTypeParameter() || stripped.isWildcard() ) {
      return true;
    }
    String sName = stripped.getName();
    // The root object types and the two interfaces that Java arrays implement.
    return "java.lang.Object".equals( sName ) || "System.Object".equals( sName ) //$NON-NLS-1$ //$NON-NLS-2$
           || "java.lang.Cloneable".equals( sName ) || "java.io.Serializable".equals( sName ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Returns the type pointed to, referenced or held by the array, or null.
   */
  public static IModelGeneralType getElementType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped == null ? null : stripped.getElementType();
  }

  /**
   * Returns the element type of the array (or pointer), or null.
   */
  public static IModelGeneralType getArrayElementType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    if( stripped == null || !( stripped.isArray() || stripped.isPointer() ) ) {
      return null;
    }
    return stripped.getElementType();
  }

  /**
   * Returns the element type without any array dimensions.
   */
  public static IModelGeneralType getRootElementType( IModelGeneralType type ) {
    IModelGeneralType result = type;
    while( result != null ) {
      IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( result );
      // Only array levels are unwrapped; a pointer element ends the walk.
      if( stripped == null || !stripped.isArray() || stripped.getElementType() == null ) {
        break;
      }
      result = stripped.getElementType();
    }
    return result;
  }

  /**
   * Returns the one dimensional array type of the given size and component type.
   */
  public static IModelGeneralType getArrayType( IModelGeneralType componentType, int dimension ) {
    return componentType.getArrayType( new int[] { dimension } );
  }

  /**
   * Returns the one dimensional array type of unknown size of the given component type.
   */
  public static IModelGeneralType getArrayTypeOfUnknownSize( IModelGeneralType componentType ) {
    // -1 marks an unknown size, which getArrayComponentSize treats as unknown.
    return getArrayType( componentType, -1 );
  }

  /**
   * Returns the size in bytes of the array component type (an array component counts with all
   * its elements), or -1 when it is not known.
   */
  public static long getArrayComponentSize( IModelGeneralType componentType ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( componentType );
    if( stripped == null ) {
      return -1;
    }
    if( stripped.isArray() ) {
      // Recurses so nested arrays multiply: int[3][4] with a 4-byte int gives 48.
      long elementSize = getArrayComponentSize( stripped.getElementType() );
      int[] aDimensions = stripped.getDimensions();
      if( elementSize < 0 || aDimensions == null ) {
        return -1;
      }
      long result = elementSize;
      for( int dimension : aDimensions ) {
        // One unknown dimension makes the whole size unknown.
        if( dimension < 0 ) {
          return -1;
        }
        result *= dimension;
      }
      return result;
    }
    int size = stripped.getSize();
    // Zero and negative sizes both become -1, so callers test a single sentinel.
    return size > 0 ? size : -1;
  }

  /**
   * Returns the simple type, or null when the type (without typedefs and qualifiers) is not
   * simple.
   */
  public static IModelType getSimpleType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    return stripped != null && stripped.isSimple() ? stripped.getSimpleType() : null;
  }

  /**
   * Returns the simple type of the type or, for a pointer or reference, of the type it points to.
   */
  public static IModelType getTargetSimpleType( IModelGeneralType type ) {
    IModelGeneralType stripped = stripTypedefsVolatileConstAndAtomic( type );
    if( stripped != null && isPointerOrByRef( stripped ) ) {
      // The pointee is stripped too, since it may be a typedef or const.
      stripped = stripTypedefsVolatileConstAndAtomic( stripped.getElementType() );
    }
    return getSimpleType( stripped );
  }

  /**
   * Tells whether the two types are the same type once typedefs are removed.
   */
  public static boolean areTypesEquivalent( IModelGeneralType type1, IModelGeneralType type2 ) {
    IModelGeneralType stripped1 = stripTypedefs( type1 );
    IModelGeneralType stripped2 = stripTypedefs( type2 );
    // Identity also covers both being null.
    if( stripped1 == stripped2 ) {
      return true;
    }
    if( stripped1 == null || stripped2 == null ) {
      return false;
    }
    // equals first; the unique key catches distinct objects for the same type.
    return stripped1.equals( stripped2 ) || stripped1.getUniqueKey().equals( stripped2.getUniqueKey() );
  }

  /**
   * Tells whether the two types have the same binary form: the same type without typedefs and
   * qualifiers, compared by name (so that elements of two processes can be matched).
   */
  public static boolean binaryEqualTypes( IModelGeneralType type1, IModelGeneralType type2 ) {
    IModelGeneralType stripped1 = stripTypedefsVolatileConstAndAtomic( type1 );
    IModelGeneralType stripped2 = stripTypedefsVolatileConstAndAtomic( type2 );
    if( stripped1 == stripped2 ) {
      return true;
    }
    if( stripped1 == null || stripped2 == null ) {
      return false;
    }
    // Compares names and sizes rather than objects, so types from different models can match.
    return getName( stripped1 ).equals( getName( stripped2 ) ) && stripped1.getSize() == stripped2.getSize();
  }

  /**
   * Tells whether the two types are the same type, compared by fully qualified name.
   */
  public static boolean binaryEqualTypes( IModelType type1, IModelType type2 ) {
    if( type1 == type2 ) {
      return true;
    }
    if( type1 == null || type2 == null ) {
      return false;
    }
    String sName1 = type1.getFullyQualifiedName();
    // A null name never equals anything.
    return sName1 != null && sName1.equals( type2.getFullyQualifiedName() );
  }

  /**
   * Tells whether a value of the source type can be assigned to a variable of the target type.
   */
  public static boolean isAssignableFrom( IModelGeneralType targetType, IModelGeneralType sourceType ) {
    IModelGeneralType target = stripTypedefsVolatileConstAndAtomic( targetType );
    IModelGeneralType source = stripTypedefsVolatileConstAndAtomic( sourceType );
    if( target == null || source == null ) {
      return false;
    }
    if( areTypesEquivalent( target, source ) ) {
      return true;
    }
    if( target.isSimple() && source.isSimple() ) {
      IModelType targetSimple = target.getSimpleType();
      IModelType sourceSimple = source.getSimpleType();
      return targetSimple != null && sourceSimple != null && targetSimple.isAssignableFrom( sourceSimple );
    }
    // Both sides need the same kind of indirection; the element types are then compared
    // recursively.
    if( ( target.isPointer() && source.isPointer() ) || ( target.isArray() && source.isArray() )
        || ( target.isReference() && source.isReference() ) || ( target.isByRef() && source.isByRef() ) ) {
      return isAssignableFrom( target.getElementType(), source.getElementType() );
    }
    if( target.isPrimitive() && source.isPrimitive() ) {
      // Primitives must have the same name; no widening is accepted.
      return getName( target ).equals( getName( source ) );
    }
    return false;
  }

  /**
   * Tells whether an exception of the thrown type is caught by a handler of the catch type; a null
   * catch type catches everything.
   */
  public static boolean isCaught( IModelGeneralType catchType, IModelGeneralType thrownType ) {
    // A null catch type acts as a catch-all handler.
    if( catchType == null ) {
      return true;
    }
    if( thrownType == null ) {
      return false;
    }
    // Reference and const are removed on both sides, so "catch (const E&)" catches E.
    return isAssignableFrom( stripRefAndConst( catchType ), stripRefAndConst( thrownType ) );
  }

  /**
   * Tells whether one of the catch types catches the thrown type.
   */
  public static boolean isCaught( IModelGeneralType[] aCatchTypes, IModelGeneralType thrownType ) {
    // An empty array catches nothing; a null entry catches everything.
    for( IModelGeneralType catchType : aCatchTypes ) {
      if( isCaught( catchType, thrownType ) ) {
        return true;
      }
    }
    return false;
  }
}
