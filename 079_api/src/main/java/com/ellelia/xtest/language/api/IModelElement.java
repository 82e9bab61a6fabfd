package com.ellelia.xtest.language.api;

/**
 * A named element of the language model: project, package, unit, type or member.
 */
public interface IModelElement extends IModelAtom {

  /**
   * Returns the element's name, as opposed to getIdentifier.
   */
  String getName();

  String getIdentifier();

  ILanguageDialect getLanguageDialect();

  IModelProject getProject();
}
