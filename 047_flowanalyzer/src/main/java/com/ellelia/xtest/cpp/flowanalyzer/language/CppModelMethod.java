package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.cpp.flowanalyzer.language.api.ICppModelMethod;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppLanguage;
import com.ellelia.xtest.cpp.flowanalyzer.language.filesystem.CppModelProject;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelAnnotation;
import com.ellelia.xtest.language.api.IModelElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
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
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.io.Serializable;

/**
 * A function, member function, constructor, destructor or operator. The unit is the file holding
 * the definition (or, for functions only declared, the declaration): a function of a file outside
 * the analyzed scope is binary. Methods made up by the graph builder (file scope initializers,
 * array initializers) carry {@link UFlags#ARTIFICIAL}.
 */
public class CppModelMethod implements ICppModelMethod, IStructuralElement, Serializable {

  private static final long serialVersionUID = 1L;

  private final String _sKey;
  private final String _sName;
  private final IModelId<IModelType> _declaringType;
  private final IModelId<IModelPackage> _package;
  private final IModelId<IModelGeneralType> _returnType;
  private final IModelId<IModelGeneralType>[] _parameterTypes;
  private final String[] _asParameterNames;
  private final IModelId<IModelGeneralType>[] _templateArguments;
  private final long _flags;
  private final boolean _bImplicitlyDeclared;
  /**
   * Written after construction by setDefinition, so volatile makes the new unit visible to readers
   * on other threads.
   */
  private volatile IModelId<IModelUnit> _unit;
  /**
   * Set to true by setDefinition and read by isBinary, volatile for the same reason.
   */
  private volatile boolean _bDefined;

  public CppModelMethod( String sKey, String sName, IModelType declaringType, IModelPackage modelPackage,
                         IModelGeneralType returnType, IModelGeneralType[] aParameterTypes, String[] asParameterNames,
                         IModelGeneralType[] aTemplateArguments, long flags, IModelUnit unit, boolean bDefined,
                         boolean bImplicitlyDeclared ) {
    _sKey = sKey;
    _sName = sName;
    _declaringType = UCppModelIds.id( declaringType );
    _package = UCppModelIds.id( modelPackage );
    _returnType = UCppModelIds.id( returnType );
    _parameterTypes = ModelIdFactory.getArrayOfModelIdentifiers( aParameterTypes );
    _asParameterNames = asParameterNames;
    // Null template arguments are kept as an empty array, so getTemplateArguments never returns
    // null.
    _templateArguments = aTemplateArguments == null ? IModelId.EMPTY : ModelIdFactory.getArrayOfModelIdentifiers( aTemplateArguments );
    _flags = flags;
    _unit = UCppModelIds.id( unit );
    _bDefined = bDefined;
    _bImplicitlyDeclared = bImplicitlyDeclared;
  }

  @Override
  public String getName() {
    return _sName;
  }

  @Override
  public String getIdentifier() {
    return _sKey;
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
    // A member function's parent is its class. A function outside any class has its namespace as
    // parent, which may be null.
    return declaringType != null ? declaringType : getPackage();
  }

  /**
   * A function is binary when no file of the analyzed scope defines it.
   */
  @Override
  public boolean isBinary() {
    IModelUnit unit = getParentUnit();
    // Any one of these makes the function binary: no definition read yet, no unit known, or a unit
    // that is itself binary.
    return !_bDefined || unit == null || unit.isBinary();
  }

  /**
   * Records the file defining the function once a definition is read.
   */
  public void setDefinition( IModelUnit unit ) {
    // The unit is replaced when no definition has been recorded, when no unit is known, or when
    // the recorded unit resolves and is binary. A definition from an analyzed file thus takes the
    // place of a declaration or a binary definition. Once a non-binary definition is recorded,
    // later definitions leave it unchanged. A recorded unit that no longer resolves is also kept.
    if( !_bDefined || _unit == null || ( _unit.getModel() != null && _unit.getModel().isBinary() ) ) {
      _unit = UCppModelIds.id( unit );
      _bDefined = true;
    }
  }

  public boolean isDefined() {
    return _bDefined;
  }

  @Override
  public long getFlags() {
    return _flags;
  }

  @Override
  public IModelTypeParameter[] getTypeParameters() {
    // Template parameters are never exposed. A specialization gives its concrete types through
    // getTemplateArguments instead.
    return new IModelTypeParameter[0];
  }

  @Override
  public IModelTypeParameter getTypeParameter( String sName ) {
    return null;
  }

  @Override
  public IModelGeneralType getReturnGeneralType() {
    return UCppModelIds.model( _returnType );
  }

  @Override
  public IModelGeneralType[] getParameterGeneralTypes() {
    // Ids are resolved on every call, so each call returns a new array.
    IModelGeneralType[] result = new IModelGeneralType[_parameterTypes.length];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = _parameterTypes[i].getModel();
    }
    return result;
  }

  @Override
  public IModelGeneralType[] getTemplateArguments() {
    IModelGeneralType[] result = new IModelGeneralType[_templateArguments.length];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = _templateArguments[i].getModel();
    }
    return result;
  }

  @Override
  public boolean isImplicitlyDeclared() {
    return _bImplicitlyDeclared;
  }

  @Override
  public boolean exists() {
    // A method object is made only for a function that has been seen, so it always reports that it
    // exists.
    return true;
  }

  @Override
  public IModelUnit getParentUnit() {
    return UCppModelIds.model( _unit );
  }

  @Override
  public boolean isConstructor() {
    return UFlags.isConstructor( _flags );
  }

  @Override
  public String[] getParameterNames() {
    // Returns a copy, so callers cannot change the stored names.
    return _asParameterNames.clone();
  }

  @Override
  public String[] getParameterGeneralTypeNames() {
    return UModelMethod.toParameterGeneralTypeNames( getParameterGeneralTypes() );
  }

  @Override
  public boolean isSimilar( IModelMethod method ) {
    return UModelMethod.areSimilar( this, method );
  }

  @Override
  public IModelGeneralType[] getExceptionGeneralTypes() {
    // No exception types are kept for C++ functions, so the list is always empty.
    return IModelGeneralType.EMPTY;
  }

  /**
   * Returns the parameter list as written in C++, "(int, char *)".
   */
  @Override
  public String getSignature() {
    StringBuilder sb = new StringBuilder( "(" ); //$NON-NLS-1$
    // Adds the parameter types and the closing parenthesis after the "(" already in the builder.
    // The flags are passed along with the types.
    UCppModelElementName.appendMethodParameters( sb, getParameterGeneralTypes(), _flags, false );
    return sb.toString();
  }

  @Override
  public String toDisplay() {
    return CppLanguage.get().getMethodNameToDisplay( this );
  }

  @Override
  public IModelPackage getPackage() {
    return UCppModelIds.model( _package );
  }

  @Override
  public IModelAnnotation[] getAnnotations() {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public IModelAnnotation[] getParameterAnnotations( int iParameter ) {
    return IModelAnnotation.EMPTY;
  }

  @Override
  public String getUniqueKey() {
    return _sKey;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", _sName ); //$NON-NLS-1$
    processor.processModel( "declaringType", getDeclaringType() ); //$NON-NLS-1$
    processor.processModel( "package", getPackage() ); //$NON-NLS-1$
    processor.processModel( "returnType", getReturnGeneralType() ); //$NON-NLS-1$
    processor.processArrayOfModels( "parameterTypes", getParameterGeneralTypes() ); //$NON-NLS-1$
    // The stored array is passed directly here, not a copy.
    processor.processArrayOfStrings( "parameterNames", _asParameterNames ); //$NON-NLS-1$
    processor.processArrayOfModels( "templateArguments", getTemplateArguments() ); //$NON-NLS-1$
    processor.processLong( "flags", _flags ); //$NON-NLS-1$
    processor.processModel( "unit", getParentUnit() ); //$NON-NLS-1$
    processor.processBoolean( "defined", _bDefined ); //$NON-NLS-1$
    processor.processBoolean( "implicit", _bImplicitlyDeclared ); //$NON-NLS-1$
  }

  @Override
  public boolean equals( Object obj ) {
    // Equality and hashCode use only the key, which is also the identifier. Two methods with the
    // same key are equal whatever their unit or definition state.
    return obj instanceof CppModelMethod && _sKey.equals( ((CppModelMethod)obj)._sKey );
  }

  @Override
  public int hashCode() {
    return _sKey.hashCode();
  }

  @Override
  public String toString() {
    return toDisplay();
  }
}
