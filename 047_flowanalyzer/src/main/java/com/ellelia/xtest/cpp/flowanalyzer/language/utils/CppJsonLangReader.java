package com.ellelia.xtest.cpp.flowanalyzer.language.utils;

import com.ellelia.xtest.common.json.JSONArray;
import com.ellelia.xtest.common.json.JSONObject;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppGeneralTypeFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelField;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelMethod;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelPackage;
import com.ellelia.xtest.cpp.flowanalyzer.language.CppModelType;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFile;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelFileFactory;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.flowanalysis.cfg.processor.json.LanguageElementCreationProcessor;
import com.ellelia.xtest.flowanalysis.common.json.ILangConstants;
import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMember;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.JsonLangReader;
import com.ellelia.xtest.language.api.models.ILanguageElementCreationProcessor;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads back C/C++ model elements written by {@link CppLanguageElementProcessor}. An element is
 * written before the elements it refers to, so the elements of a document are read in the order
 * of their references: the referenced ones first (a type is registered before its members, which
 * refer back to it).
 */
public class CppJsonLangReader extends JsonLangReader {

  /**
   * Shared instance. The per-document state is held per thread, so reads on different threads do
   * not see each other's document.
   */
  public static final CppJsonLangReader INSTANCE = new CppJsonLangReader();

  /** The elements of the document being read, by id; only used while a document is read. */
  private final ThreadLocal<Map<String, JSONObject>> _document = new ThreadLocal<Map<String, JSONObject>>();

  @Override
  public LinkedList<IModelAtom> readJSON( String sJson, boolean bStoreObjects ) throws Exception {
    // First pass: index every element by id, so resolve can read a referenced element before its
    // own turn comes. With duplicate ids, the later element wins.
    JSONArray jsonObjects = new JSONObject( sJson ).getJSONArray( "elements" ); //$NON-NLS-1$
    Map<String, JSONObject> document = new HashMap<String, JSONObject>();
    for( int i = 0; i < jsonObjects.length(); i++ ) {
      JSONObject element = jsonObjects.getJSONObject( i );
      document.put( element.getString( "id" ), element ); //$NON-NLS-1$
    }
    // Set only while this document is read. The finally block removes it so the thread keeps no
    // stale document after success or an exception.
    _document.set( document );
    try {
      LinkedList<IModelAtom> result = new LinkedList<IModelAtom>();
      for( int i = 0; i < jsonObjects.length(); i++ ) {
        JSONObject element = jsonObjects.getJSONObject( i );
        String sId = element.getString( "id" ); //$NON-NLS-1$
        // The element may be known already, either from an earlier document or because resolve
        // read it earlier in this document. Then it is not read again.
        IModelAtom atom = LanguageModelRepository.retrieve( sId );
        if( atom == null ) {
          atom = readObject( element );
          // Only top-level elements follow bStoreObjects. Elements reached through resolve are
          // always stored.
          if( bStoreObjects ) {
            storeObject( atom );
          }
        } else if( bStoreObjects ) {
          updateObject( atom, element );
        }
        // One result per element, in document order, including elements that were already known.
        result.add( atom );
      }
      return result;
    } finally {
      _document.remove();
    }
  }

  /**
   * Returns the element of the id: known already, or read from the document being read.
   */
  @SuppressWarnings( "unchecked" )
  private <T extends IModelAtom> T resolve( String sId ) throws Exception {
    // A null id is an absent reference and reads as null.
    if( sId == null ) {
      return null;
    }
    IModelAtom atom = LanguageModelRepository.retrieve( sId );
    if( atom == null ) {
      Map<String, JSONObject> document = _document.get();
      JSONObject json = document == null ? null : document.get( sId );
      // An id that is neither known nor in the document resolves to null.
      if( json != null ) {
        atom = readObject( json );
        // Stored at once, so later references to the same id get this object instead of reading it
        // again.
        storeObject( atom );
      }
    }
    // Unchecked. An element of the wrong kind only fails at the caller's use of the result.
    return (T)atom;
  }

  private IModelGeneralType[] resolveTypes( String[] asIds ) throws Exception {
    // Same length as the ids; unresolved ids leave null entries.
    IModelGeneralType[] result = new IModelGeneralType[asIds.length];
    for( int i = 0; i < asIds.length; i++ ) {
      result[i] = resolve( asIds[i] );
    }
    return result;
  }

  @Override
  public IModelAtom readObject( JSONObject json ) throws Exception {
    String sKind = json.getString( "kind" ); //$NON-NLS-1$
    String sId = json.getString( "id" ); //$NON-NLS-1$
    ILanguageElementCreationProcessor p = new LanguageElementCreationProcessor( json );
    // Void and nullptr are single shared instances.
    if( ILangConstants.CppVoidPrimitiveGeneralType.equals( sKind ) ) {
      return CppLanguage.VOID_TYPE;
    }
    if( ILangConstants.CppNullptrPrimitiveGeneralType.equals( sKind ) ) {
      return CppLanguage.NULLPTR_TYPE;
    }
    if( CppLanguageElementProcessor.KIND_PRIMITIVE.equals( sKind ) ) {
      String sName = p.getString( "name" ); //$NON-NLS-1$
      // A primitive known to the language is reused. Otherwise one is built from name and size; it
      // is floating point when the name contains "double" or "float", e.g. "long double".
      IModelGeneralType primitive = CppLanguage.get().findPrimitive( sName );
      if( primitive != null ) {
        return primitive;
      }
      return CppGeneralTypeFactory.getOtherPrimitiveType( sName, p.getInteger( "size" ), //$NON-NLS-1$
                                                          sName.contains( "double" ) || sName.contains( "float" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if( ILangConstants.CppPointerGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getPointerType( this.<IModelGeneralType>resolve( p.getString( "elementType" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppByRefModelGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getByRefType( this.<IModelGeneralType>resolve( p.getString( "elementType" ) ), //$NON-NLS-1$
                                                 p.getBoolean( "rvalue" ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppArrayGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getArrayType( this.<IModelGeneralType>resolve( p.getString( "elementType" ) ), //$NON-NLS-1$
                                                 p.getInteger( "dimension" ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppFunctionPointerModelType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getFunctionType( this.<IModelGeneralType>resolve( p.getString( "returnType" ) ), //$NON-NLS-1$
                                                    resolveTypes( p.getArrayOfStrings( "parameterTypes" ) ), //$NON-NLS-1$
                                                    p.getBoolean( "varargs" ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppMemberPointerGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getMemberType( this.<IModelGeneralType>resolve( p.getString( "memberType" ) ), //$NON-NLS-1$
                                                  this.<IModelGeneralType>resolve( p.getString( "classType" ) ), //$NON-NLS-1$
                                                  this.<IModelMember>resolve( p.getString( "pointedMember" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppSimpleGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getSimpleType( this.<IModelType>resolve( p.getString( "type" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.ConstModelGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getConstType( this.<IModelGeneralType>resolve( p.getString( "proxyObject" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.VolatileModelGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getVolatileType( this.<IModelGeneralType>resolve( p.getString( "proxyObject" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.AtomicModelGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getAtomicType( this.<IModelGeneralType>resolve( p.getString( "proxyObject" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.TypedefGeneralType.equals( sKind ) ) {
      return CppGeneralTypeFactory.getTypedef( p.getString( "name" ), //$NON-NLS-1$
                                               this.<IModelGeneralType>resolve( p.getString( "proxyObject" ) ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppType.equals( sKind ) ) {
      return readType( sId, p );
    }
    if( ILangConstants.CppModelField.equals( sKind ) ) {
      return new CppModelField( p.getString( "name" ), this.<IModelType>resolve( p.getString( "declaringType" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                                this.<IModelGeneralType>resolve( p.getString( "type" ) ), p.getLong( "offset" ), //$NON-NLS-1$ //$NON-NLS-2$
                                p.getInteger( "bitSize" ), p.getInteger( "offsetBitRemainder" ), p.getLong( "flags" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
    if( ILangConstants.CppDeclaredMethod.equals( sKind ) ) {
      return new CppModelMethod( sId, p.getString( "name" ), this.<IModelType>resolve( p.getString( "declaringType" ) ), //$NON-NLS-1$ //$NON-NLS-2$
                                 this.<IModelPackage>resolve( p.getString( "package" ) ), //$NON-NLS-1$
                                 this.<IModelGeneralType>resolve( p.getString( "returnType" ) ), //$NON-NLS-1$
                                 resolveTypes( p.getArrayOfStrings( "parameterTypes" ) ), //$NON-NLS-1$
                                 p.getArrayOfStrings( "parameterNames" ), //$NON-NLS-1$
                                 resolveTypes( p.getArrayOfStrings( "templateArguments" ) ), p.getLong( "flags" ), //$NON-NLS-1$ //$NON-NLS-2$
                                 this.<IModelUnit>resolve( p.getString( "unit" ) ), p.getBoolean( "defined" ), //$NON-NLS-1$ //$NON-NLS-2$
                                 p.getBoolean( "implicit" ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppModelPackage.equals( sKind ) ) {
      return new CppModelPackage( p.getString( "name" ) ); //$NON-NLS-1$
    }
    if( ILangConstants.CppModelFile.equals( sKind ) ) {
      return new CppModelFile( p.getString( "path" ), p.getBoolean( "binary" ) ); //$NON-NLS-1$ //$NON-NLS-2$
    }
    if( ILangConstants.CppModelProject.equals( sKind ) ) {
      return CppModelProject.get();
    }
    // An unknown kind aborts reading the whole document.
    throw new IllegalArgumentException( "Unknown kind of C/C++ language element: " + sKind ); //$NON-NLS-1$
  }

  /**
   * A type is registered before its members are read, since they refer back to it.
   */
  private CppModelType readType( String sId, ILanguageElementCreationProcessor p ) throws Exception {
    long flags = p.getLong( "flags" ); //$NON-NLS-1$
    // Created as incomplete whatever the stored flags say. Members resolved below that refer back
    // to it see an incomplete type until define sets the stored flags.
    CppModelType type = new CppModelType( sId, p.getString( "name" ), p.getString( "typeQualifiedName" ), //$NON-NLS-1$ //$NON-NLS-2$
                                          this.<IModelPackage>resolve( p.getString( "package" ) ), //$NON-NLS-1$
                                          this.<IModelType>resolve( p.getString( "declaringType" ) ), //$NON-NLS-1$
                                          this.<IModelUnit>resolve( p.getString( "unit" ) ), //$NON-NLS-1$
                                          flags | com.ellelia.xtest.language.api.UFlags.INCOMPLETE,
                                          resolveTypes( p.getArrayOfStrings( "templateArguments" ) ) ); //$NON-NLS-1$
    // Stored before fields, supertypes and methods are resolved. Their declaringType reference
    // then finds this object instead of reading the type again without end.
    storeObject( type );
    // A type stored as incomplete has no size, fields, supertypes or methods to read.
    if( com.ellelia.xtest.language.api.UFlags.isIncomplete( flags ) ) {
      return type;
    }
    List<IModelField> fields = new ArrayList<IModelField>();
    List<IModelType> supertypes = new ArrayList<IModelType>();
    // The lists are still empty when passed to define. They are filled below and passed again to
    // redefine.
    type.define( p.getInteger( "size" ), flags, fields, supertypes ); //$NON-NLS-1$
    for( String sFieldId : p.getArrayOfStrings( "fields" ) ) { //$NON-NLS-1$
      IModelField field = resolve( sFieldId );
      // Ids that cannot be resolved are skipped.
      if( field != null ) {
        fields.add( field );
      }
    }
    for( String sSupertypeId : p.getArrayOfStrings( "supertypes" ) ) { //$NON-NLS-1$
      IModelType supertype = resolve( sSupertypeId );
      if( supertype != null ) {
        supertypes.add( supertype );
      }
    }
    type.redefine( fields, supertypes );
    for( String sMethodId : p.getArrayOfStrings( "methods" ) ) { //$NON-NLS-1$
      CppModelMethod method = resolve( sMethodId );
      if( method != null ) {
        type.addMethod( method );
      }
    }
    return type;
  }

  @Override
  public void storeObject( IModelAtom languageElement ) {
    LanguageModelRepository.store( languageElement );
    // Also registered with CppModelFileFactory, whose findType serves CppModelProject.findType.
    CppModelFileFactory.register( languageElement );
  }

  /**
   * A function known only as declared becomes defined when stored data of a file defining it is
   * read.
   */
  @Override
  public void updateObject( IModelAtom languageElement, JSONObject json ) throws Exception {
    // Only methods are updated. Other known elements stay as they are.
    if( languageElement instanceof CppModelMethod ) {
      CppModelMethod method = (CppModelMethod)languageElement;
      ILanguageElementCreationProcessor p = new LanguageElementCreationProcessor( json );
      // A method only goes from declared to defined. A defined one keeps its unit.
      if( !method.isDefined() && p.getBoolean( "defined" ) ) { //$NON-NLS-1$
        method.setDefinition( this.<IModelUnit>resolve( p.getString( "unit" ) ) );
      }
    }
  }
}
