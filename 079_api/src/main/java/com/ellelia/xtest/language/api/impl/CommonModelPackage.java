/*
 * Stateless implementation of IModelPackage: the only constructor takes no arguments, and every
 * interface method, including getName, getIdentifier and getUniqueKey, throws
 * UnsupportedOperationException, so an instance can be passed around as a package but not queried.
 */
package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelPackage;
import com.ellelia.xtest.language.api.IModelProject;
import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 *  
 *  
 *  COMMON MODEL PACKAGE IMPLEMENTATION !
 *
 */

public class CommonModelPackage implements IModelPackage {

  public CommonModelPackage() {
  }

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
}
