package com.ellelia.xtest.cpp.flowanalyzer.language.filesystem;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The one project of the C/C++ model: every element of every analyzed file belongs to it. Global
 * functions and variables have no declaring type, so there is no root type.
 */
public final class CppModelProject implements IModelProject, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The one instance. readResolve returns it, so deserialized references end up as this object and
   * not as a copy.
   */
  private static final CppModelProject _INSTANCE = new CppModelProject();

  public static final String KEY = "CppModelProj"; //$NON-NLS-1$

  /**
   * Private, so get() is the only way to obtain the project.
   */
  private CppModelProject() {}

  public static CppModelProject get() {
    return _INSTANCE;
  }

  @Override
  public String getName() {
    return KEY;
  }

  @Override
  public String getIdentifier() {
    return KEY;
  }

  @Override
  public ILanguageDialect getLanguageDialect() {
    return CppLanguage.get();
  }

  @Override
  public IModelProject getProject() {
    return this;
  }

  @Override
  public String getUniqueKey() {
    return KEY;
  }

  @Override
  public void processElement( ILanguageElementProcessor processor ) {
    processor.processString( "name", KEY ); //$NON-NLS-1$
  }

  /**
   * Finds a class, structure, union or enumeration seen in the analyzed files by its fully
   * qualified name ("ns::C").
   */
  @Override
  public IModelType findType( String sFullyQualifiedName ) {
    return CppModelFileFactory.findType( sFullyQualifiedName );
  }

  /**
   * Finds a fundamental type by name, otherwise a type by its fully qualified name.
   */
  @Override
  public IModelGeneralType findGeneralType( String sName ) {
    // Fundamental type names are tried first, so a found type with the same name never shadows
    // them.
    IModelGeneralType primitive = CppLanguage.get().findPrimitive( sName );
    if( primitive != null ) {
      return primitive;
    }
    IModelType type = findType( sName );
    // Null when the name is neither a fundamental type nor a known type.
    return type == null ? null : type.toGeneralType();
  }

  @Override
  public IModelType getRootType() {
    return null;
  }

  @Override
  public String toString() {
    return KEY;
  }

  /**
   * Deserialization yields the shared instance, and it is stored in the model repository again
   * each time.
   */
  private Object readResolve() throws ObjectStreamException {
    LanguageModelRepository.store( _INSTANCE );
    return _INSTANCE;
  }
}
