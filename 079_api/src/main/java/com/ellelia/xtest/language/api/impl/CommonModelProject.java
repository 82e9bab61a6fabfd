/*
 * Holds a project's language dialect, name and identifier as given to the constructor and returns
 * them unchanged, with the identifier doubling as the unique key. Lookups of types, general types
 * and the root type, and element processing, throw UnsupportedOperationException.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * 
 * 
 *  COMMON MODEL PROJECT IMPLEMENTATION !
 *
 */

public class CommonModelProject implements IModelProject {
  //
  // Attributes
  //
  private final ILanguageDialect       _language;
  private final String                 _sName;
  private final String                 _sIdentifier;

  public CommonModelProject( ILanguageDialect language, String sName, String sIdentifier ) {
    _language = language;
    _sName = sName;
    _sIdentifier = sIdentifier;
  }

  public ILanguageDialect getLanguageDialect() {
    return _language;
  }

  public String getIdentifier() {
    return _sIdentifier;
  }

  public IModelProject getProject() {
    // A project is its own project, so code that asks any model element for its project gets an
    // answer even when that element is the project itself.
    return this;
  }

  public String getName() {
    return _sName;
  }

  public String getUniqueKey() {
    return _sIdentifier;
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public IModelType findType( String fullyQualifiedName )  {
    throw new UnsupportedOperationException();
  }

  public IModelGeneralType findGeneralType( String s_name ) {
    throw new UnsupportedOperationException();
  }

  public IModelType getRootType() {
    throw new UnsupportedOperationException();
  }
}
