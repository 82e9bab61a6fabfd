/*
 * Stateless IModelUnit with no fields and only the implicit constructor; every method, including
 * getTypes, getType and isBinary, throws UnsupportedOperationException, so a unit can be created
 * and passed as an IModelUnit but none of its data can be read.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.IModelUnit;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * 
 * 
 *  COMMON MODEL UNIT IMPLEMENTATION !
 *
 */

public class CommonModelUnit implements IModelUnit {

  public ILanguageDialect getLanguageDialect() {
    throw new UnsupportedOperationException();
  }

  public String getIdentifier() {
    throw new UnsupportedOperationException();
  }

  public IModelProject getProject() {
    throw new UnsupportedOperationException();
  }

  public String getUniqueKey() {
    throw new UnsupportedOperationException();
  }

  public void processElement( ILanguageElementProcessor languageElementProcessor ) {
    throw new UnsupportedOperationException();
  }

  public String getName() {
    throw new UnsupportedOperationException();
  }

  public IModelType[] getTypes() {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws for any qualified name, so no type can be found through a unit.
   */
  public IModelType getType( String s_type_qualified_name ) {
    throw new UnsupportedOperationException();
  }

  public boolean isBinary() {
    throw new UnsupportedOperationException();
  }
}
