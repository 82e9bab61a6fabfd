package com.ellelia.xtest.language.api.models.util;

import com.ellelia.xtest.language.api.LanguageModelException;

/**
 * Replaces objects of stored graphs: language elements by stand-ins when storing, stand-ins by the
 * elements when reading. Other objects are kept.
 */
public abstract class AbstractModelElementsFinder {

  /**
   * Returns the replacement of the object, or the object itself.
   */
  public abstract Object lookup( Object object ) throws LanguageModelException;
}
