package com.ellelia.xtest.cpp.flowanalyzer.language.filesystem;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelField;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelMethod;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelPackage;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgPosition;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgBaseClass;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgClassTypeSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgField;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgNamespace;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgParamType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgRoutineTypeSupplement;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScope;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgScopeVariantRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgSourcePosition;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTemplateArg;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgType;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantClassStructUnion;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantInteger;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgTypeVariantRoutine;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.IEdgVariable;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_name_linkage_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_scope_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_special_function_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.a_type_kind_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.EdgWrappers.an_access_specifier_tag;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ILDataReader;
import com.ellelia.xtest.cpp.flowanalyzer.parser.ParseContext;
import com.ellelia.xtest.cpp.flowanalyzer.parser.UEdg;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Creates the C/C++ model elements (files, namespaces, types, functions, fields) from the records
 * of the IL dump. Elements are shared by their keys, so a type or a function seen from several
 * files is one element. A file is analyzed code when it is part of the analyzed scope (or the dump
 * lists it as a workspace file); the others are library files, and what they define is binary.
 */
public final class CppModelFileFactory {

  private CppModelFileFactory() {}

  /**
   * These maps are never changed after they are set. initialize replaces them whole, so a reader
   * sees either the old pair or the new one.
   */
  private static volatile Map<String, IFileTestableInput> _TESTABLES_BY_ID = new HashMap<String, IFileTestableInput>();
  private static volatile Map<String, IFileTestableInput> _TESTABLES_BY_PATH = new HashMap<String, IFileTestableInput>();

  /**
   * These caches share one element per key across dumps and threads. They are emptied by clear().
   */
  private static final ConcurrentMap<String, CppModelFile> _FILES = new ConcurrentHashMap<String, CppModelFile>();
  private static final ConcurrentMap<String, CppModelPackage> _PACKAGES = new ConcurrentHashMap<String, CppModelPackage>();
  private static final ConcurrentMap<String, CppModelType> _TYPES = new ConcurrentHashMap<String, CppModelType>();
  private static final ConcurrentMap<String, CppModelType> _TYPES_BY_NAME = new ConcurrentHashMap<String, CppModelType>();
  private static final ConcurrentMap<String, CppModelMethod> _METHODS = new ConcurrentHashMap<String, CppModelMethod>();

  private static final String _CURRENT_FILE = "CPP_CURRENT_FILE"; //$NON-NLS-1$

  /** Flag of the functions that never return to their caller (exit, abort, ...). */
  public static final long NO_RETURN_FLAG = 0x1000000000L;

  /**
   * Sets the files of the analyzed scope, by their element identifiers, and forgets the elements
   * of an earlier session.
   */
  public static void initialize( Map<String, IFileTestableInput> idsToTestablesMap ) {
    // Paths are normalized the same way as in getFile, so lookups match. An input with no location
    // can be found only by its identifier.
    Map<String, IFileTestableInput> byPath = new HashMap<String, IFileTestableInput>();
    for( IFileTestableInput input : idsToTestablesMap.values() ) {
      if( input.getFileLocation() != null ) {
        byPath.put( path( input.getFileLocation() ), input );
      }
    }
    // The caller's map is copied, so its later changes do not reach the factory.
    _TESTABLES_BY_ID = new HashMap<String, IFileTestableInput>( idsToTestablesMap );
    _TESTABLES_BY_PATH = byPath;
    // Cached elements are dropped after the new scope is set. A file's binary flag depends on the
    // scope and is fixed when the file is created.
    clear();
  }

  /**
   * Returns the analyzed file of the identifier, null for an unknown identifier.
   */
  public static IFileTestableInput getTestableInputById( String sId ) {
    return _TESTABLES_BY_ID.get( sId );
  }

  /**
   * Returns the analyzed file at the location, null for a file outside the scope.
   */
  public static IFileTestableInput getTestableInput( File file ) {
    return file == null ? null : _TESTABLES_BY_PATH.get( path( file ) );
  }

  /**
   * Forgets the elements created so far.
   */
  public static void clear() {
    _FILES.clear();
    _PACKAGES.clear();
    _TYPES.clear();
    _TYPES_BY_NAME.clear();
    _METHODS.clear();
  }

  /**
   * Sets the main source file of the dump being parsed: the unit of the elements with no position.
   */
  public static void setCurrentFile( ParseContext context, File sourceFile ) {
    context.setProperty( _CURRENT_FILE, sourceFile );
  }

  private static String path( File file ) {
    // Paths are made absolute and normalized, so "src/../a.c" and "a.c" in the same working
    // directory give one key.
    return file.getAbsoluteFile().toPath().normalize().toString();
  }

  /**
   * Returns the model file at the location.
   */
  public static CppModelFile getFile( File file, ParseContext context ) {
    String sPath = path( file );
    CppModelFile result = _FILES.get( sPath );
    if( result == null ) {
      // The binary flag is decided once, when the file is first created. Changing the scope later
      // has no effect until clear().
      CppModelFile created = new CppModelFile( sPath, !isWorkspaceFile( sPath, context ) );
      // Two threads may create the same file. Only the one that wins putIfAbsent is stored and
      // returned, and the other is dropped.
      result = _FILES.putIfAbsent( sPath, created );
      if( result == null ) {
        result = created;
        LanguageModelRepository.store( result );
      }
    }
    return result;
  }

  private static boolean isWorkspaceFile( String sPath, ParseContext context ) {
    // The scope is checked first. Next comes the dump's list of workspace files, each entry
    // normalized before it is compared.
    if( _TESTABLES_BY_PATH.containsKey( sPath ) ) {
      return true;
    }
    ILDataReader reader = context == null ? null : context.getReader();
    List<String> workspaceFiles = reader == null ? null : reader.getExtraInfo( ILDataReader.WORKSPACE_FILE_EXTRA_INFO_ID );
    if( workspaceFiles != null ) {
      for( String sFile : workspaceFiles ) {
        if( sPath.equals( path( new File( sFile ) ) ) ) {
          return true;
        }
      }
    }
    return false;
  }

  private static CppModelFile getCurrentFile( ParseContext context ) {
    // The property must be a File. A null context or an unset property gives null.
    File file = context == null ? null : (File)context.getProperty( _CURRENT_FILE );
    return file == null ? null : getFile( file, context );
  }

  /**
   * Returns the file of the position, or the current file when the position has none.
   */
  public static CppModelFile getFile( IEdgSourcePosition position, ParseContext context ) {
    EdgPosition edgPosition = position == null ? null : position.getPosition();
    // With no position or no file in it, the element belongs to the current file. That may be null
    // when none was set.
    if( edgPosition == null || edgPosition.file == null ) {
      return getCurrentFile( context );
    }
    return getFile( edgPosition.file, context );
  }

  /**
   * Registers an element read back from stored language data, so that the elements of the dumps
   * parsed later are shared with it.
   */
  public static void register( com.ellelia.xtest.language.api.IModelAtom element ) {
    if( element instanceof CppModelType ) {
      CppModelType type = (CppModelType)element;
      // putIfAbsent lets an element already created in this session win over one read back.
      _TYPES.putIfAbsent( type.getUniqueKey(), type );
      // Anonymous types are kept out of the name map, because they all carry "(anonymous)" names.
      if( !UFlags.isAnonymous( type.getFlags() ) ) {
        _TYPES_BY_NAME.putIfAbsent( type.getFullyQualifiedName(), type );
      }
    } else if( element instanceof CppModelMethod ) {
      _METHODS.putIfAbsent( element.getUniqueKey(), (CppModelMethod)element );
    } else if( element instanceof CppModelFile ) {
      _FILES.putIfAbsent( ((CppModelFile)element).getIdentifier(), (CppModelFile)element );
    } else if( element instanceof CppModelPackage ) {
      _PACKAGES.putIfAbsent( ((CppModelPackage)element).getName(), (CppModelPackage)element );
    }
  }

  /**
   * Finds a type seen so far by its fully qualified name.
   */
  public static IModelType findType( String sFullyQualifiedName ) {
    return sFullyQualifiedName == null ? null : _TYPES_BY_NAME.get( sFullyQualifiedName );
  }

  // ---------------------------------------------------------------------------------------------
  // namespaces and names
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the namespace enclosing the scope (skipping classes), null for the global namespace.
   */
  public static IModelPackage getPackage( IEdgScope scope, ParseContext context ) {
    String sName = getNamespaceName( scope );
    if( sName == null ) {
      return null;
    }
    CppModelPackage result = _PACKAGES.get( sName );
    if( result == null ) {
      CppModelPackage created = new CppModelPackage( sName );
      result = _PACKAGES.putIfAbsent( sName, created );
      if( result == null ) {
        result = created;
        LanguageModelRepository.store( result );
      }
    }
    return result;
  }

  private static String getNamespaceName( IEdgScope scope ) {
    StringBuilder sb = null;
    int guard = 0;
    // The guard stops after 256 levels, so a cyclic or very deep parent chain ends. Outer
    // namespaces beyond that are dropped.
    for( IEdgScope current = scope; current != null && guard++ < 256; current = current.getParent() ) {
      if( current.getKind() == a_scope_kind_tag.sck_namespace.swigValue() ) {
        IEdgNamespace namespace = current.getAssoc_namespace();
        String sName = namespace == null ? null : namespace.getName();
        if( sName == null ) {
          // An unnamed namespace is written "(anonymous)", for example "(anonymous)::helper".
          sName = "(anonymous)"; //$NON-NLS-1$
        }
        // The walk goes from the innermost scope outwards, so each outer name is prepended. Scopes
        // "b" then "a" give "a::b".
        sb = sb == null ? new StringBuilder( sName ) : sb.insert( 0, sName + "::" ); //$NON-NLS-1$
      }
    }
    return sb == null ? null : sb.toString();
  }

  /**
   * Returns the name qualified with the classes enclosing it ("Outer::Inner").
   */
  private static String getTypeQualifiedName( String sName, IEdgScope parentScope ) {
    StringBuilder sb = new StringBuilder( sName );
    int guard = 0;
    for( IEdgScope current = parentScope; current != null && guard++ < 256; current = current.getParent() ) {
      // Only class scopes are written here; namespaces are added by getQualifiedName. Example:
      // "Outer::Inner".
      if( current.getKind() == a_scope_kind_tag.sck_class_struct_union.swigValue() ) {
        IEdgType classType = current.getAssoc_type();
        String sClassName = classType == null ? null : classType.getName();
        sb.insert( 0, ( sClassName == null ? "(anonymous)" : sClassName ) + "::" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return sb.toString();
  }

  /**
   * Returns the name qualified with its namespaces and enclosing classes ("ns::Outer::name").
   */
  public static String getQualifiedName( String sName, IEdgScope parentScope, ParseContext context ) {
    String sTypeQualifiedName = getTypeQualifiedName( sName, parentScope );
    String sNamespace = getNamespaceName( parentScope );
    return sNamespace == null ? sTypeQualifiedName : sNamespace + "::" + sTypeQualifiedName; //$NON-NLS-1$
  }

  private static boolean isLocal( IEdgScope scope ) {
    int guard = 0;
    for( IEdgScope current = scope; current != null && guard++ < 256; current = current.getParent() ) {
      // A type or name inside any enclosing block is local. This holds even when classes lie
      // between it and the block.
      if( current.getKind() == a_scope_kind_tag.sck_block.swigValue() ) {
        return true;
      }
    }
    return false;
  }

  // ---------------------------------------------------------------------------------------------
  // types
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the class, structure, union or enumeration of the type record, completed with its
   * members when the record defines it.
   */
  public static CppModelType getType( IEdgType edgType, ParseContext context ) {
    IEdgScope parentScope = edgType.getParent_scope();
    String sName = edgType.getName();
    boolean bAnonymous = sName == null;
    if( bAnonymous ) {
      sName = "(anonymous)"; //$NON-NLS-1$
    }
    String sTypeQualifiedName = getTypeQualifiedName( sName, parentScope );
    IModelPackage modelPackage = getPackage( parentScope, context );
    String sFullName = modelPackage == null ? sTypeQualifiedName : modelPackage.getName() + "::" + sTypeQualifiedName; //$NON-NLS-1$
    String sKey;
    // These types need a key per record. It is built from the full name, the current file (empty
    // when there is none) and the record's hashCode. Two such types with the same name therefore
    // stay apart.
    if( bAnonymous || isLocal( parentScope ) || edgType.getKind() == a_type_kind_tag.tk_template_param.swigValue() ) {
      // unnamed and local types are known only in the file defining them
      CppModelFile file = getCurrentFile( context );
      sKey = "type:" + sFullName + '@' + ( file == null ? "" : file.getIdentifier() ) + '#' + edgType.hashCode(); //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      String sMangled = edgType.getMangled_name();
      // The mangled name is preferred. Without one, the full name is the key, for example
      // "type:ns::Outer::Inner".
      sKey = "type:" + ( sMangled != null ? sMangled : sFullName ); //$NON-NLS-1$
    }
    CppModelType result = _TYPES.get( sKey );
    if( result == null ) {
      IModelType declaringType = null;
      // The enclosing class is resolved first, recursively, so a nested type gets its declaring
      // type at creation.
      if( parentScope != null && parentScope.getKind() == a_scope_kind_tag.sck_class_struct_union.swigValue()
          && parentScope.getAssoc_type() != null ) {
        declaringType = getType( parentScope.getAssoc_type(), context );
      }
      // The type starts as INCOMPLETE. defineType replaces these flags when a defining record is
      // seen.
      CppModelType created = new CppModelType( sKey, sName, sTypeQualifiedName, modelPackage, declaringType,
                                               getCurrentFile( context ), typeFlags( edgType ) | UFlags.INCOMPLETE,
                                               getTemplateArguments( edgType, context ) );
      result = _TYPES.putIfAbsent( sKey, created );
      if( result == null ) {
        result = created;
        LanguageModelRepository.store( result );
        if( !bAnonymous ) {
          // Only the first type created under a name is found by that name.
          _TYPES_BY_NAME.putIfAbsent( sFullName, result );
        }
        CppModelFile file = getCurrentFile( context );
        if( file != null ) {
          file.addType( result );
        }
      }
    }
    // A type first seen through a declaration is completed by the first record that defines it,
    // which may come from a later dump.
    if( result.isIncomplete() && !edgType.getIncomplete() ) {
      defineType( result, edgType, context );
    }
    return result;
  }

  private static long typeFlags( IEdgType edgType ) {
    long flags = 0;
    int kind = edgType.getKind();
    if( kind == a_type_kind_tag.tk_struct.swigValue() ) {
      flags |= UFlags.STRUCT;
    } else if( kind == a_type_kind_tag.tk_union.swigValue() ) {
      flags |= UFlags.UNION;
    } else if( kind == a_type_kind_tag.tk_integer.swigValue() ) {
      IEdgTypeVariantInteger integer = edgType.getInteger();
      if( integer != null && integer.getEnum_type() ) {
        flags |= UFlags.ENUM;
      }
    }
    if( edgType.getName() == null ) {
      flags |= UFlags.ANONYMOUS;
    }
    // ABSTRACT is set when the class declares or inherits any pure virtual function, as the record
    // reports it.
    if( kind == a_type_kind_tag.tk_struct.swigValue() || kind == a_type_kind_tag.tk_class.swigValue()
        || kind == a_type_kind_tag.tk_union.swigValue() ) {
      IEdgTypeVariantClassStructUnion classType = edgType.getClass_struct_union();
      if( classType != null && classType.getAny_pure_virtual_functions() ) {
        flags |= UFlags.ABSTRACT;
      }
    }
    return flags;
  }

  private static IModelGeneralType[] getTemplateArguments( IEdgType edgType, ParseContext context ) {
    int kind = edgType.getKind();
    if( kind != a_type_kind_tag.tk_struct.swigValue() && kind != a_type_kind_tag.tk_class.swigValue()
        && kind != a_type_kind_tag.tk_union.swigValue() ) {
      // Non-class types give null, while the list overload below gives an empty array.
      return null;
    }
    IEdgTypeVariantClassStructUnion classType = edgType.getClass_struct_union();
    IEdgClassTypeSupplement supplement = classType == null ? null : classType.getExtra_info();
    return getTemplateArguments( supplement == null ? null : supplement.getTemplate_arg_list(), context );
  }

  private static IModelGeneralType[] getTemplateArguments( IEdgTemplateArg first, ParseContext context ) {
    List<IModelGeneralType> result = new ArrayList<IModelGeneralType>();
    int guard = 0;
    for( IEdgTemplateArg arg = first; arg != null && guard++ < 256; arg = arg.getNext() ) {
      IModelGeneralType type = CppGeneralTypeFactory.getType( arg.getType(), context );
      // Arguments whose type cannot be built are dropped, so the later arguments move up one
      // place.
      if( type != null ) {
        result.add( type );
      }
    }
    return result.toArray( new IModelGeneralType[result.size()] );
  }

  private static void defineType( CppModelType type, IEdgType edgType, ParseContext context ) {
    List<IModelField> fields = new ArrayList<IModelField>();
    List<IModelType> supertypes = new ArrayList<IModelType>();
    IEdgTypeVariantClassStructUnion classType = null;
    int kind = edgType.getKind();
    if( kind == a_type_kind_tag.tk_struct.swigValue() || kind == a_type_kind_tag.tk_class.swigValue()
        || kind == a_type_kind_tag.tk_union.swigValue() ) {
      classType = edgType.getClass_struct_union();
    }
    // the type is complete from here on: members referring to it get this instance
    if( !type.define( edgType.getSize(), typeFlags( edgType ), fields, supertypes ) ) {
      return;
    }
    if( classType == null ) {
      return;
    }
    IEdgClassTypeSupplement supplement = classType.getExtra_info();
    int guard = 0;
    for( IEdgBaseClass base = supplement == null ? null : supplement.getBase_classes(); base != null && guard++ < 256; base = base.getNext() ) {
      // Only direct bases are listed. Indirect ones are reached through them. unref strips the
      // reference wrapper of the base record.
      if( base.getDirect() && base.getType() != null ) {
        supertypes.add( getType( UEdg.unref( base.getType() ), context ) );
      }
    }
    guard = 0;
    // The guard allows up to 65536 fields, so a broken chain still ends.
    for( IEdgField field = classType.getField_list(); field != null && guard++ < 65536; field = field.getNext() ) {
      fields.add( createField( type, field, context ) );
    }
    // The filled lists are handed over again once all bases and fields are read.
    type.redefine( fields, supertypes );
    guard = 0;
    // Member functions are read last, so their declaring type is already complete.
    for( IEdgRoutine routine = supplement == null ? null : supplement.getRoutines(); routine != null && guard++ < 65536; routine = routine.getNext() ) {
      getMethod( routine, context );
    }
  }

  private static CppModelField createField( IModelType declaringType, IEdgField field, ParseContext context ) {
    long flags = accessFlags( field.getAccess() );
    if( field.isBitField() ) {
      flags |= UFlags.BIT_FIELD;
    }
    if( field.isVolatile() ) {
      flags |= UFlags.VOLATILE;
    }
    CppModelField result = new CppModelField( field.getName(), declaringType,
                                              CppGeneralTypeFactory.getType( field.getType(), context ), field.getOffset(),
                                              field.isBitField() ? field.getBitSize() & 0xFF : 0,
                                              field.isBitField() ? field.getOffsetBitRemainder() & 0xFF : 0, flags );
    LanguageModelRepository.store( result );
    return result;
  }

  /**
   * Returns the field of the record, as a member of its class.
   */
  public static IModelField getField( IEdgField field, ParseContext context ) {
    IEdgScope scope = field.getParent_scope();
    IEdgType classType = scope == null ? null : scope.getAssoc_type();
    if( classType == null ) {
      // A field outside any class is created anew on each call and is not shared.
      return createField( null, field, context );
    }
    CppModelType type = getType( classType, context );
    // Unnamed members are matched as "". Since several may share that name, the offset decides.
    String sName = field.getName() == null ? "" : field.getName(); //$NON-NLS-1$
    for( IModelField candidate : type.getFields() ) {
      if( candidate != null && candidate.getName().equals( sName ) && candidate.getOffset() == field.getOffset() ) {
        return candidate;
      }
    }
    return createField( type, field, context );
  }

  private static long accessFlags( byte access ) {
    if( access == an_access_specifier_tag.as_private.swigValue() ) {
      return UFlags.PRIVATE;
    }
    if( access == an_access_specifier_tag.as_protected.swigValue() ) {
      return UFlags.PROTECTED;
    }
    // Every other access value, including none, counts as public.
    return UFlags.PUBLIC;
  }

  // ---------------------------------------------------------------------------------------------
  // functions
  // ---------------------------------------------------------------------------------------------

  /**
   * Returns the function of the routine record; a routine defined in the dump makes the function
   * defined in the file of its position.
   */
  public static CppModelMethod getMethod( IEdgRoutine routine, ParseContext context ) {
    IEdgScope parentScope = routine.getParent_scope();
    IModelType declaringType = null;
    // Only class members get a declaring type. A friend or namespace function defined inside a
    // class does not.
    if( routine.getIs_class_member() && parentScope != null && parentScope.getAssoc_type() != null ) {
      declaringType = getType( parentScope.getAssoc_type(), context );
    }
    IModelPackage modelPackage = getPackage( parentScope, context );
    // The file comes from the declaration position, or the current file when there is none. It is
    // both the unit and the place of the definition.
    CppModelFile file = getFile( routine.getDecl_position(), context );
    String sKey = getMethodKey( routine, declaringType, context, file );
    CppModelMethod result = _METHODS.get( sKey );
    if( result == null ) {
      CppModelMethod created = createMethod( sKey, routine, declaringType, modelPackage, file, context );
      result = _METHODS.putIfAbsent( sKey, created );
      if( result == null ) {
        result = created;
        LanguageModelRepository.store( result );
        if( declaringType instanceof CppModelType ) {
          ((CppModelType)declaringType).addMethod( result );
        }
      }
    }
    // Every defining record sets the definition, including records for a function already cached.
    if( routine.getIs_defined() && routine.getAssoc_scope() != null ) {
      result.setDefinition( file );
    }
    return result;
  }

  private static String getMethodName( IEdgRoutine routine, IModelType declaringType ) {
    byte specialKind = routine.getSpecial_kind();
    if( declaringType != null ) {
      if( specialKind == a_special_function_kind_tag.sfk_constructor.swigValue() ) {
        return declaringType.getName();
      }
      if( specialKind == a_special_function_kind_tag.sfk_destructor.swigValue() ) {
        // Examples for class C: "C" for the constructor and "~C" for the destructor.
        return '~' + declaringType.getName();
      }
    }
    String sName = routine.getName();
    return sName == null ? "(anonymous)" : sName; //$NON-NLS-1$
  }

  private static String getMethodKey( IEdgRoutine routine, IModelType declaringType, ParseContext context, CppModelFile file ) {
    String sMangled = routine.getMangled_name();
    StringBuilder sb = new StringBuilder( "m:" ); //$NON-NLS-1$
    // Linkage none is keyed per file like internal linkage. Only nlk_internal sets
    // INTERNAL_LINKAGE below.
    boolean bInternal = routine.getName_linkage() == a_name_linkage_kind_tag.nlk_internal.swigValue()
                        || routine.getName_linkage() == a_name_linkage_kind_tag.nlk_none.swigValue();
    // The key becomes "m:" followed by the file path, "#", and the mangled or qualified name.
    if( bInternal && file != null ) {
      // functions with internal linkage are different functions in different files
      sb.append( file.getIdentifier() ).append( '#' );
    }
    if( sMangled != null ) {
      sb.append( sMangled );
    } else {
      String sName = getMethodName( routine, declaringType );
      sb.append( declaringType == null ? getQualifiedName( sName, routine.getParent_scope(), context )
                                       : declaringType.getFullyQualifiedName() + "::" + sName ); //$NON-NLS-1$
      sb.append( '(' );
      IModelGeneralType[] aParameterTypes = CppGeneralTypeFactory.getParameterTypes( UEdg.unref( routine.getType() ), context );
      for( int i = 0; i < aParameterTypes.length; i++ ) {
        sb.append( i > 0 ? "," : "" ).append( aParameterTypes[i] == null ? "?" : aParameterTypes[i].getUniqueKey() ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      sb.append( ')' );
    }
    return sb.toString();
  }

  private static CppModelMethod createMethod( String sKey, IEdgRoutine routine, IModelType declaringType,
                                              IModelPackage modelPackage, CppModelFile file, ParseContext context ) {
    IEdgType routineType = UEdg.unref( routine.getType() );
    IEdgTypeVariantRoutine routineVariant = routineType == null ? null : routineType.getRoutine();
    IEdgRoutineTypeSupplement supplement = routineVariant == null ? null : routineVariant.getExtra_info();
    IModelGeneralType returnType = CppGeneralTypeFactory.getType( routineVariant == null ? null : routineVariant.getReturn_type(), context );
    // A routine with no return type record returns void.
    if( returnType == null ) {
      returnType = CppLanguage.VOID_TYPE;
    }
    IModelGeneralType[] aParameterTypes = CppGeneralTypeFactory.getParameterTypes( routineType, context );
    String[] asParameterNames = getParameterNames( routine, supplement, aParameterTypes.length );

    long flags = accessFlags( routine.getAccess() );
    byte specialKind = routine.getSpecial_kind();
    if( specialKind == a_special_function_kind_tag.sfk_constructor.swigValue() ) {
      flags |= UFlags.CONSTRUCTOR;
    } else if( specialKind == a_special_function_kind_tag.sfk_destructor.swigValue() ) {
      flags |= UFlags.DESTRUCTOR;
    }
    if( routine.getIs_virtual() ) {
      flags |= UFlags.VIRTUAL;
    }
    if( routine.getPure_virtual() ) {
      flags |= UFlags.ABSTRACT;
    }
    // A member with no this class is static. Constructors and destructors are excluded, since they
    // always act on an object.
    if( declaringType != null && ( supplement == null || supplement.getThis_class() == null )
        && !UFlags.isConstructor( flags ) && !UFlags.isDestructor( flags ) ) {
      flags |= UFlags.STATIC;
    }
    if( supplement != null && supplement.getIs_const() ) {
      flags |= UFlags.CONST;
    }
    if( supplement != null && supplement.getHas_ellipsis() ) {
      flags |= UFlags.VARARGS;
    }
    if( routine.getCompiler_generated() ) {
      flags |= UFlags.ARTIFICIAL;
    }
    if( routine.getName_linkage() == a_name_linkage_kind_tag.nlk_internal.swigValue() ) {
      flags |= UFlags.INTERNAL_LINKAGE;
    }
    if( routine.getIs_main() ) {
      flags |= UFlags.ENTRY_POINT;
    }
    if( routine.getIs_lambda() ) {
      flags |= UFlags.LAMBDA_METHOD;
    }
    if( routine.getIs_noreturn() ) {
      flags |= NO_RETURN_FLAG;
    }
    // The function counts as defined only when the record is defined and has a scope, as in
    // getMethod.
    return new CppModelMethod( sKey, getMethodName( routine, declaringType ), declaringType, modelPackage, returnType,
                               aParameterTypes, asParameterNames,
                               getTemplateArguments( routine.getTemplate_arg_list(), context ), flags, file,
                               routine.getIs_defined() && routine.getAssoc_scope() != null,
                               routine.getIs_implicit_declaration() );
  }

  /**
   * The names of a defined function are the ones of its definition, otherwise the ones of the
   * declaration; an unnamed parameter is called "arg" followed by its position.
   */
  private static String[] getParameterNames( IEdgRoutine routine, IEdgRoutineTypeSupplement supplement, int count ) {
    String[] result = new String[count];
    IEdgScope scope = routine.getAssoc_scope();
    IEdgScopeVariantRoutine routineScope = scope == null ? null : scope.getRoutine();
    IEdgVariable parameter = routineScope == null ? null : routineScope.getParameters();
    IEdgParamType paramType = supplement == null ? null : supplement.getParam_type_list();
    for( int i = 0; i < count; i++ ) {
      // Definition names are preferred, then declaration names, per position. The two chains are
      // walked in parallel. For f(int a, int), the names are "a" and "arg2".
      String sName = parameter != null ? parameter.getName() : paramType != null ? paramType.getName() : null;
      result[i] = sName == null ? "arg" + ( i + 1 ) : sName; //$NON-NLS-1$
      parameter = parameter == null ? null : parameter.getNext();
      paramType = paramType == null ? null : paramType.getNext();
    }
    return result;
  }

  /**
   * Tells whether the function never returns to its caller.
   */
  public static boolean isNoReturn( IModelMethod method ) {
    // The flag is set only from the routine record's noreturn property in createMethod.
    return ( method.getFlags() & NO_RETURN_FLAG ) != 0;
  }

  /**
   * Returns the function made up by the graph builder for code that belongs to no function (file
   * scope initializers, constructor loops over arrays): an artificial global function of the given
   * key, created once.
   */
  public static IModelMethod getArtificialMethod( String sKey, String sName, IModelGeneralType returnType,
                                                  IModelGeneralType[] aParameterTypes, String[] asParameterNames,
                                                  long flags, IModelUnit unit ) {
    CppModelMethod result = _METHODS.get( sKey );
    if( result == null ) {
      // The first call with a key decides. Later calls with that key return it, whatever their
      // arguments. ARTIFICIAL is always added, and the function counts as defined.
      CppModelMethod created = new CppModelMethod( sKey, sName, null, null, returnType, aParameterTypes,
                                                   asParameterNames, null, flags | UFlags.ARTIFICIAL, unit, true, false );
      result = _METHODS.putIfAbsent( sKey, created );
      if( result == null ) {
        result = created;
        LanguageModelRepository.store( result );
      }
    }
    return result;
  }
}
