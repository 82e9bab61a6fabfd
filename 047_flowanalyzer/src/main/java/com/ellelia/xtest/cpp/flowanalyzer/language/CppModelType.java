package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelMethodReferenceType;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelTypeParameter;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.IStructuralElement;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.IModelId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A class, structure, union or enumeration. A type seen only as declared ("struct S;") is
 * incomplete until a file defining it is read; its members and size are set then.
 */
public class CppModelType implements IModelType, IStructuralElement, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sKey;
  private final String _sName;
  private final String _sTypeQualifiedName;
  private final IModelId<IModelPackage> _package;
  private final IModelId<IModelType> _declaringType;
  private final IModelId<IModelUnit> _unit;
  private final IModelId<IModelGeneralType>[] _templateArguments;

  /**
   * _flags and _size change in define. They and the three lists below are read and written only
   * while holding this object's monitor.
   */
  private long _flags;
  private int _size;
  /**
   * The member getters copy these lists under the lock, so callers get a snapshot and never see a
   * list that is still changing.
   */
  private final List<IModelId<IModelField>> _fields = new ArrayList<IModelId<IModelField>>();
  private final List<IModelId<IModelMethod>> _methods = new ArrayList<IModelId<IModelMethod>>();
  private final List<IModelId<IModelType>> _supertypes = new ArrayList<IModelId<IModelType>>();

  @SuppressWarnings( "unchecked" )
  public CppModelType( String sKey, String sName, String sTypeQualifiedName, IModelPackage modelPackage,
                       IModelType declaringType, IModelUnit unit, long flags, IModelGeneralType[] aTemplateArguments ) {
    _sKey = sKey;
    _sName = sName;
    _sTypeQualifiedName = sTypeQualifiedName;
    _package = UCppModelIds.id( modelPackage );
    _declaringType = UCppModelIds.id( declaringType );
    _unit = UCppModelIds.id( unit );
    _flags = flags;
    // Null template arguments are kept as an empty array.
    _templateArguments = aTemplateArguments == null ? IModelId.EMPTY
                                                    : com.ellelia.xtest.language.api.models.ModelIdFactory
                                                        .getArrayOfModelIdentifiers( aTemplateArguments );
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public String getIdentifier() {
    return getFullyQualifiedName();
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }

  @Override
  public IModelProject getProject() {
    return CppModelProject.get();
  }

  @Override
  public IModelType getDeclaringType() {
    return UCppModelIds.model( _declaringType );
  }

  @Override
  public IModelElement getParent() {
    IModelType declaringType = getDeclaringType();
    return declaringType != null ? declaringType : getPackage();
  }

  public IModelUnit getParentUnit() {
    return UCppModelIds.model( _unit );
  }

  @Override
  public boolean isBinary() {
    IModelUnit unit = getParentUnit();
    // A type with no known unit counts as binary.
    return unit == null || unit.isBinary();
  }

  @Override
  public synchronized long getFlags() {
    return _flags;
  }

  public synchronized boolean isIncomplete() {
    return UFlags.isIncomplete( _flags );
  }

  /**
   * Returns the size in bytes, 0 while the type is incomplete.
   */
  public synchronized int getSize() {
    return _size;
  }

  /**
   * Marks a declared type as defined, with its size and flags; the members follow with {@link
   * #redefine}. Returns false when the type was defined already (the same type seen from another
   * file), so the members are read once.
   */
  public synchronized boolean define( int size, long flags, List<IModelField> fields, List<IModelType> supertypes ) {
    // A type that is already complete is left as it is, and false tells the caller to skip its
    // members.
    if( !UFlags.isIncomplete( _flags ) ) {
      return false;
    }
    _size = size;
    // The incomplete bit is cleared even if the caller's flags still carry it, so a second define
    // always returns false.
    _flags = flags & ~UFlags.INCOMPLETE;
    redefine( fields, supertypes );
    return true;
  }

  /**
   * Sets the fields and the direct base classes of a defined type.
   */
  public synchronized void redefine( List<IModelField> fields, List<IModelType> supertypes ) {
    // Replaces the members instead of merging them: fields and bases from an earlier call are
    // dropped. An empty list leaves the type with none.
    _fields.clear();
    for( IModelField field : fields ) {
      _fields.add( UCppModelIds.id( field ) );
    }
    _supertypes.clear();
    for( IModelType supertype : supertypes ) {
      _supertypes.add( UCppModelIds.id( supertype ) );
    }
  }

  /**
   * Adds a member function, once.
   */
  public synchronized void addMethod( IModelMethod method ) {
    IModelId<IModelMethod> id = UCppModelIds.id( method );
    // Uses a linear search by id equality, so adding the same method again has no effect.
    if( !_methods.contains( id ) ) {
      _methods.add( id );
    }
  }

  @Override
  public IModelTypeParameter[] getTypeParameters() {
    return new IModelTypeParameter[0];
  }

  @Override
  public IModelTypeParameter getTypeParameter( String sName ) {
    return null;
  }

  public IModelGeneralType[] getTemplateArguments() {
    IModelGeneralType[] result = new IModelGeneralType[_templateArguments.length];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = _templateArguments[i].getModel();
    }
    return result;
  }

  @Override
  public String getTypeQualifiedName() {
    return _sTypeQualifiedName;
  }

  @Override
  public String getFullyQualifiedName() {
    IModelPackage modelPackage = getPackage();
    // The namespace is put in front of the qualified name when there is one. Package "a::b" and
    // qualified name "Outer::Inner" give "a::b::Outer::Inner". With no namespace, the qualified
    // name alone is returned.
    return modelPackage == null ? _sTypeQualifiedName : modelPackage.getName() + "::" + _sTypeQualifiedName; //$NON-NLS-1$
  }

  @Override
  public synchronized IModelMethod[] getMethods() {
    return UCppModelIds.toModels( _methods, new IModelMethod[_methods.size()] );
  }

  /**
   * Not synchronized itself: it scans the snapshot from getMethods. A null signature matches the
   * first method with that name. Otherwise the signature must equal either the C++ parameter list,
   * as in "(int, char *)", or the form from UModelMethod.getMethodSignature. Unresolved (null)
   * entries are skipped.
   */
  @Override
  public IModelMethod getMethod( String sName, String sMethodSignature ) throws IllegalArgumentException {
    for( IModelMethod method : getMethods() ) {
      if( method != null && method.getName().equals( sName )
          && ( sMethodSignature == null || sMethodSignature.equals( method.getSignature() )
               || sMethodSignature.equals( UModelMethod.getMethodSignature( method ) ) ) ) {
        return method;
      }
    }
    return null;
  }

  @Override
  public synchronized IModelField[] getFields() {
    return UCppModelIds.toModels( _fields, new IModelField[_fields.size()] );
  }

  @Override
  public IModelMethodReferenceType[] getMethodReferenceSubTypes() {
    return new IModelMethodReferenceType[0];
  }

  @Override
  public synchronized IModelType[] getSupertypes() {
    return UCppModelIds.toModels( _supertypes, new IModelType[_supertypes.size()] );
  }

  /**
   * Returns the base classes, the closest first.
   */
  @Override
  public IModelType[] getAllSupertypes() {
    // A breadth-first walk. The LinkedHashSet keeps the order in which types are first seen. A
    // base reached twice through a diamond, or again through a cycle, is added once and expanded
    // once. For D : B, C with B : A and C : A, the result is B, C, A.
    Set<IModelType> result = new LinkedHashSet<IModelType>();
    List<IModelType> toVisit = new ArrayList<IModelType>();
    for( IModelType supertype : getSupertypes() ) {
      toVisit.add( supertype );
    }
    for( int i = 0; i < toVisit.size(); i++ ) {
      IModelType supertype = toVisit.get( i );
      // Unresolved (null) bases are skipped and not expanded.
      if( supertype != null && result.add( supertype ) ) {
        for( IModelType next : supertype.getSupertypes() ) {
          toVisit.add( next );
        }
      }
    }
    return result.toArray( new IModelType[result.size()] );
  }

  @Override
  public IModelPackage getPackage() {
    return UCppModelIds.model( _package );
  }

  @Override
  public boolean isAssignableFrom( IModelType type ) {
    if( type == null ) {
      return false;
    }
    // A type is assignable from itself. Otherwise the test looks for this type among all bases of
    // the given type.
    if( equals( type ) ) {
      return true;
    }
    for( IModelType supertype : type.getAllSupertypes() ) {
      if( equals( supertype ) ) {
        return true;
      }
    }
    return false;
  }

  @Override
  public IModelGeneralType toGeneralType() {
    return CppGeneralTypeFactory.getSimpleType( this );
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public String getUniqueKey() {
    return _sKey;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", _sName ); //$NON-NLS-1$
    processor.processString( "typeQualifiedName", _sTypeQualifiedName ); //$NON-NLS-1$
    processor.processModel( "package", getPackage() ); //$NON-NLS-1$
    processor.processModel( "declaringType", getDeclaringType() ); //$NON-NLS-1$
    processor.processModel( "unit", getParentUnit() ); //$NON-NLS-1$
    // The synchronized getters are used here, so flags and size are read under the lock.
    processor.processLong( "flags", getFlags() ); //$NON-NLS-1$
    processor.processInt( "size", getSize() ); //$NON-NLS-1$
    processor.processArrayOfModels( "templateArguments", getTemplateArguments() ); //$NON-NLS-1$
    processor.processArrayOfModels( "fields", getFields() ); //$NON-NLS-1$
    processor.processArrayOfModels( "methods", getMethods() ); //$NON-NLS-1$
    processor.processArrayOfModels( "supertypes", getSupertypes() ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    return obj instanceof CppModelType && _sKey.equals( ((CppModelType)obj)._sKey );
  }

  @Override
  public int hashCode() {
    return _sKey.hashCode();
  }

  @Override
  public String toString() {
    return getFullyQualifiedName();
  }
}
