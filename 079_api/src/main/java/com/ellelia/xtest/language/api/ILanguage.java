/*
 * A language with an identifier that decides whether two model types are equivalent.
 */
package com.ellelia.xtest.language.api;

public interface ILanguage extends ILanguageId {

  public static final ILanguage[] EMPTY = new ILanguage[0];

  boolean areTypesEquivalent(IModelGeneralType type1, IModelGeneralType type2);

}
