package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.CppPrimitiveGeneralType.Kind;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgParamType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutineTypeSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantArray;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantInteger;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantPointer;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantPtrToMember;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantTyperef;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_float_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_type_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_integer_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Creates the C/C++ general types: from the type records of the IL dump, and the types derived
 * from other types (pointers, references, arrays, qualified types, typedefs). Every type is shared:
 * asking twice for the same type gives the same instance.
 */
public final class CppGeneralTypeFactory {

  private CppGeneralTypeFactory() {}

  /**
   * This map is shared by the whole process and all threads, keyed by the unique key of each type.
   */
  private static final ConcurrentMap<String, IModelGeneralType> _TYPES = new ConcurrentHashMap<String, IModelGeneralType>();

  /**
   * This is the name of the property under which each ParseContext keeps its own map from dump
   * records to types.
   */
  private static final String _TYPES_CACHE = "CPP_GENERAL_TYPES"; //$NON-NLS-1$

  /** Size of a data pointer of the compiled target, in bytes. */
  private static volatile int _POINTER_SIZE = 8;

  @SuppressWarnings( "unchecked" )
  private static <T extends IModelGeneralType> T intern( T type ) {
    // When two threads race on one key, only the first instance is stored in the repository, and
    // both threads get it back; the other new instance is dropped.
    IModelGeneralType existing = _TYPES.putIfAbsent( type.getUniqueKey(), type );
    if( existing == null ) {
      LanguageModelRepository.store( type );
      return type;
    }
    return (T)existing;
  }

  public static IModelGeneralType getPointerType( IModelGeneralType elementType ) {
    return intern( new CppPointerGeneralType( elementType, _POINTER_SIZE ) );
  }

  public static IModelGeneralType getByRefType( IModelGeneralType elementType, boolean bRvalue ) {
    return intern( new CppByRefModelGeneralType( elementType, bRvalue, _POINTER_SIZE ) );
  }

  public static IModelGeneralType getArrayType( IModelGeneralType elementType, int dimension ) {
    return intern( new CppArrayGeneralType( elementType, dimension ) );
  }

  public static IModelGeneralType getConstType( IModelGeneralType type ) {
    // A type that is already const is returned as it is, so const is never applied twice on top of
    // itself.
    if( type instanceof ConstModelGeneralType ) {
      return type;
    }
    return intern( new ConstModelGeneralType( type ) );
  }

  public static IModelGeneralType getVolatileType( IModelGeneralType type ) {
    if( type instanceof VolatileModelGeneralType ) {
      return type;
    }
    return intern( new VolatileModelGeneralType( type ) );
  }

  public static IModelGeneralType getAtomicType( IModelGeneralType type ) {
    if( type instanceof AtomicModelGeneralType ) {
      return type;
    }
    return intern( new AtomicModelGeneralType( type ) );
  }

  public static IModelGeneralType getTypedef( String sName, IModelGeneralType type ) {
    return intern( new TypedefGeneralType( sName, type ) );
  }

  public static IModelGeneralType getFunctionType( IModelGeneralType returnType, IModelGeneralType[] aParameterTypes,
                                                   boolean bVarargs ) {
    return intern( new CppFunctionGeneralType( returnType, aParameterTypes, bVarargs ) );
  }

  /**
   * Returns the type of a pointer to a member of the class: a pointer to the member type.
   */
  public static IModelGeneralType getMemberPointerType( IModelGeneralType memberType, IModelGeneralType classType,
                                                        IModelMember pointedMember ) {
    // The pointer is made over a member pointer type, which carries the class and the member as
    // well as the member type.
    return getPointerType( getMemberType( memberType, classType, pointedMember ) );
  }

  /**
   * Returns the member designated by a pointer to member (the element type of its pointer type).
   */
  public static CppMemberPointerGeneralType getMemberType( IModelGeneralType memberType, IModelGeneralType classType,
                                                           IModelMember pointedMember ) {
    return intern( new CppMemberPointerGeneralType( memberType, classType, pointedMember ) );
  }

  public static IModelGeneralType getSimpleType( IModelType type ) {
    return intern( new CppSimpleGeneralType( type ) );
  }

  /**
   * Returns a fundamental type the language does not list (complex, vector and other extension
   * types), named after its declaration.
   */
  public static IModelGeneralType getOtherPrimitiveType( String sName, int size, boolean bFloating ) {
    // A name the language already knows gives that language instance, not a second type with the
    // same name.
    IModelGeneralType known = CppLanguage.get().findPrimitive( sName );
    if( known != null ) {
      return known;
    }
    return intern( new CppPrimitiveGeneralType( sName, size, bFloating ? Kind.FLOATING : Kind.INTEGRAL ) );
  }

  /**
   * Forgets the shared types (between analysis sessions).
   */
  public static void clearCaches() {
    // Only the shared map is cleared. Types made afterwards are new instances, though they are
    // still equal by key to the earlier ones.
    _TYPES.clear();
  }

  /**
   * Returns the general type of a type record of the IL dump; null for no record.
   */
  public static IModelGeneralType getType( IEdgType edgType, ParseContext context ) {
    if( edgType == null ) {
      return null;
    }
    Map<IEdgType, IModelGeneralType> cache = getCache( context );
    IModelGeneralType type = cache.get( edgType );
    if( type == null ) {
      // The entry is stored only once createType returns.
      type = createType( edgType, context );
      cache.put( edgType, type );
    }
    return type;
  }

  /**
   * Returns the general types of a parameter list of a routine type.
   */
  public static IModelGeneralType[] getParameterTypes( IEdgType routineType, ParseContext context ) {
    List<IModelGeneralType> result = new ArrayList<IModelGeneralType>();
    IEdgTypeVariantRoutine routine = routineType == null ? null : routineType.getRoutine();
    IEdgRoutineTypeSupplement supplement = routine == null ? null : routine.getExtra_info();
    // The parameters form a linked list. A missing routine, extra info or list gives an empty
    // array.
    for( IEdgParamType param = supplement == null ? null : supplement.getParam_type_list(); param != null; param = param.getNext() ) {
      result.add( getType( param.getType(), context ) );
    }
    return result.toArray( new IModelGeneralType[result.size()] );
  }

  @SuppressWarnings( "unchecked" )
  private static Map<IEdgType, IModelGeneralType> getCache( ParseContext context ) {
    // The map is created the first time a context asks for it.
    Map<IEdgType, IModelGeneralType> cache = (Map<IEdgType, IModelGeneralType>)context.getProperty( _TYPES_CACHE );
    if( cache == null ) {
      cache = new HashMap<IEdgType, IModelGeneralType>();
      context.setProperty( _TYPES_CACHE, cache );
    }
    return cache;
  }

  private static IModelGeneralType createType( IEdgType edgType, ParseContext context ) {
    a_type_kind_tag kind = kind( edgType );
    switch( kind ) {
      case tk_void:
      case tk_error:
        // An error record is taken as void, so a type that cannot be read does not stop the parse.
        return CppLanguage.VOID_TYPE;
      case tk_integer:
        return createIntegerType( edgType, context );
      case tk_float:
        // sized changes the shared primitive instance: the size of the last record read wins for
        // every user.
        return sized( floatType( edgType.getFloat_kind() ), edgType.getSize() );
      case tk_complex:
      case tk_imaginary:
        return getOtherPrimitiveType( ( kind == a_type_kind_tag.tk_complex ? "_Complex " : "_Imaginary " ) //$NON-NLS-1$ //$NON-NLS-2$
                                      + floatType( edgType.getFloat_kind() ).getName(), edgType.getSize(), true );
      case tk_vector:
        return getOtherPrimitiveType( edgType.getName() == null ? "__vector" : edgType.getName(), edgType.getSize(), false ); //$NON-NLS-1$
      case tk_nullptr:
        return CppLanguage.NULLPTR_TYPE;
      case tk_pointer: {
        IEdgTypeVariantPointer pointer = edgType.getPointer();
        IModelGeneralType element = getType( pointer == null ? null : pointer.getType(), context );
        // A pointer record with no designated type becomes a pointer to void.
        if( element == null ) {
          element = CppLanguage.VOID_TYPE;
        }
        // The size learned here applies only to pointer and reference types made afterwards.
        if( edgType.getSize() > 0 ) {
          _POINTER_SIZE = edgType.getSize();
        }
        // A reference arrives as a pointer record with the reference flag set.
        if( pointer != null && pointer.getIs_reference() ) {
          return getByRefType( element, pointer.getIs_rvalue_reference() );
        }
        return getPointerType( element );
      }
      case tk_routine: {
        IEdgTypeVariantRoutine routine = edgType.getRoutine();
        IModelGeneralType returnType = getType( routine == null ? null : routine.getReturn_type(), context );
        IEdgRoutineTypeSupplement supplement = routine == null ? null : routine.getExtra_info();
        return getFunctionType( returnType == null ? CppLanguage.VOID_TYPE : returnType,
                                getParameterTypes( edgType, context ),
                                supplement != null && supplement.getHas_ellipsis() );
      }
      case tk_array: {
        IEdgTypeVariantArray array = edgType.getArray();
        IModelGeneralType element = getType( array == null ? null : array.getElement_type(), context );
        // The dimension stays -1 for a variable length array, a template dependent size or a
        // missing array record. A zero bound gives 0.
        int dimension = -1;
        if( array != null && !array.getIs_variable_size_array() && !array.getIs_template_dependent_size_array() ) {
          dimension = array.getBound_is_zero() ? 0 : (int)array.getNumber_of_elements();
        }
        return getArrayType( element == null ? CppLanguage.VOID_TYPE : element, dimension );
      }
      case tk_struct:
      case tk_class:
      case tk_union:
        // Class, struct and union types come from their model types, so they share identity with
        // those types.
        return CppModelFileFactory.getType( edgType, context ).toGeneralType();
      case tk_typeref:
        return createTyperef( edgType, context );
      case tk_ptr_to_member: {
        IEdgTypeVariantPtrToMember ptrToMember = edgType.getPtr_to_member();
        IModelGeneralType memberType = getType( ptrToMember == null ? null : ptrToMember.getType(), context );
        IModelGeneralType classType = getType( ptrToMember == null ? null : ptrToMember.getClass_of_which_a_member(), context );
        return getMemberPointerType( memberType == null ? CppLanguage.VOID_TYPE : memberType,
                                     classType == null ? CppLanguage.VOID_TYPE : classType, null );
      }
      case tk_template_param:
      default:
        // types of uninstantiated templates are not analyzed; such a type stands for itself
        return CppModelFileFactory.getType( edgType, context ).toGeneralType();
    }
  }

  private static a_type_kind_tag kind( IEdgType edgType ) {
    int kind = edgType.getKind();
    // A kind outside the range of the enum becomes tk_error, and so it is read as void.
    return kind >= 0 && kind < a_type_kind_tag.tk_last.swigValue() ? a_type_kind_tag.swigToEnum( kind ) : a_type_kind_tag.tk_error;
  }

  private static IModelGeneralType createIntegerType( IEdgType edgType, ParseContext context ) {
    IEdgTypeVariantInteger integer = edgType.getInteger();
    if( integer == null ) {
      // An integer record without its integer variant is read as int.
      return sized( CppLanguage.INT_TYPE, edgType.getSize() );
    }
    // Enums are checked first: they are types of their own, not integers. bool and the character
    // types come before the integer kind.
    if( integer.getEnum_type() ) {
      return CppModelFileFactory.getType( edgType, context ).toGeneralType();
    }
    if( integer.getBool_type() ) {
      return sized( CppLanguage.BOOL_TYPE, edgType.getSize() );
    }
    if( integer.getWchar_t_type() ) {
      return sized( CppLanguage.WCHAR_TYPE, edgType.getSize() );
    }
    if( integer.getChar16_t_type() ) {
      return sized( CppLanguage.CHAR16_TYPE, edgType.getSize() );
    }
    if( integer.getChar32_t_type() ) {
      return sized( CppLanguage.CHAR32_TYPE, edgType.getSize() );
    }
    return sized( integerType( integer.getInt_kind() ), edgType.getSize() );
  }

  /**
   * Returns the integral type of an integer kind of the dump.
   */
  public static CppPrimitiveGeneralType integerType( int intKind ) {
    // An integer kind outside the range is read as int.
    if( intKind < 0 || intKind >= an_integer_kind_tag.ik_last.swigValue() ) {
      return CppLanguage.INT_TYPE;
    }
    switch( an_integer_kind_tag.swigToEnum( intKind ) ) {
      case ik_char:
        return CppLanguage.CHAR_TYPE;
      case ik_signed_char:
        return CppLanguage.SIGNED_CHAR_TYPE;
      case ik_unsigned_char:
        return CppLanguage.UNSIGNED_CHAR_TYPE;
      case ik_short:
        return CppLanguage.SHORT_TYPE;
      case ik_unsigned_short:
        return CppLanguage.UNSIGNED_SHORT_TYPE;
      case ik_unsigned_int:
        return CppLanguage.UNSIGNED_INT_TYPE;
      case ik_long:
        return CppLanguage.LONG_TYPE;
      case ik_unsigned_long:
        return CppLanguage.UNSIGNED_LONG_TYPE;
      case ik_long_long:
        return CppLanguage.LONG_LONG_TYPE;
      case ik_unsigned_long_long:
        return CppLanguage.UNSIGNED_LONG_LONG_TYPE;
      case ik_int128:
        return CppLanguage.INT128_TYPE;
      case ik_unsigned_int128:
        return CppLanguage.UNSIGNED_INT128_TYPE;
      case ik_int:
      default:
        return CppLanguage.INT_TYPE;
    }
  }

  private static CppPrimitiveGeneralType floatType( int floatKind ) {
    // A float kind outside the range is read as double.
    if( floatKind < 0 || floatKind >= a_float_kind_tag.fk_last.swigValue() ) {
      return CppLanguage.DOUBLE_TYPE;
    }
    switch( a_float_kind_tag.swigToEnum( floatKind ) ) {
      case fk_float:
        return CppLanguage.FLOAT_TYPE;
      case fk_long_double:
        return CppLanguage.LONG_DOUBLE_TYPE;
      case fk_float128:
        return CppLanguage.FLOAT128_TYPE;
      case fk_double:
      default:
        return CppLanguage.DOUBLE_TYPE;
    }
  }

  /**
   * The sizes of the fundamental types are the ones of the compiled target, as the dump tells.
   */
  private static IModelGeneralType sized( CppPrimitiveGeneralType type, int size ) {
    // setSize ignores sizes of 0 or less, so a record without a size keeps the size already known.
    type.setSize( size );
    return type;
  }

  /**
   * A type reference is a typedef (it has a name) or a qualified type (it has qualifiers), or both.
   */
  private static IModelGeneralType createTyperef( IEdgType edgType, ParseContext context ) {
    IEdgTypeVariantTyperef typeref = edgType.getTyperef();
    IModelGeneralType base = getType( typeref == null ? null : typeref.getType(), context );
    if( base == null ) {
      base = CppLanguage.VOID_TYPE;
    }
    // The typedef is applied before the qualifiers. For example, "typedef int T; const T" gives
    // const over typedef T over int, with atomic innermost and const outermost, so getNonConstType
    // strips the const first.
    if( edgType.getName() != null ) {
      base = getTypedef( CppModelFileFactory.getQualifiedName( edgType.getName(), edgType.getParent_scope(), context ), base );
    }
    long qualifiers = typeref == null ? 0 : typeref.getQualifiers();
    if( ( qualifiers & EdgWrappers.TQ_ATOMIC ) != 0 ) {
      base = getAtomicType( base );
    }
    if( ( qualifiers & EdgWrappers.TQ_VOLATILE ) != 0 ) {
      base = getVolatileType( base );
    }
    if( ( qualifiers & EdgWrappers.TQ_CONST ) != 0 ) {
      base = getConstType( base );
    }
    return base;
  }
}
