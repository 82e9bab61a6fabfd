package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

/**
 * A light reference to a language model atom: the unique key of the atom, which is resolved to the
 * atom on demand (through {@link LanguageModelRepository} when the atom is not at hand).
 */
public interface IModelId<T extends IModelAtom> {

  /**
   * Raw type because a generic array cannot be created; one shared empty array serves every atom
   * type.
   */
  @SuppressWarnings( "rawtypes" )
  IModelId[] EMPTY = new IModelId[0];

  /**
   * Returns the unique key of the referenced atom.
   */
  String getId();

  /**
   * Returns the referenced atom, or null when it is not known.
   */
  T getModel();
}
