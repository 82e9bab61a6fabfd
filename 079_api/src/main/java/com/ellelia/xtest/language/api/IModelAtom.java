package com.ellelia.xtest.language.api;

import com.ellelia.xtest.language.api.models.ILanguageElementProcessor;

/**
 * The smallest unit of the language model that can be identified, stored and written: elements
 * (projects, units, types, members) and general types.
 */
public interface IModelAtom {

  /**
   * Returns the key that identifies this atom in the language model repository.
   */
  String getUniqueKey();

  /**
   * Hands the attributes of this atom to the given processor (used for dumping).
   */
  void processElement( ILanguageElementProcessor languageElementProcessor );
}
