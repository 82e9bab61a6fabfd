package com.ellelia.xtest.language.api.models;

import com.ellelia.xtest.language.api.IModelAtom;

/**
 * Reads the attributes of one stored language element, by the names the element gave them when it
 * was written through an {@link ILanguageElementProcessor}. Absent attributes read as null, 0,
 * false or an empty array.
 */
public interface ILanguageElementCreationProcessor {

  /**
   * Keys must be the names used when writing; a mistyped key reads as an absent attribute, not an
   * error.
   */
  String getString( String sKey );

  int getInteger( String sKey );

  long getLong( String sKey );

  boolean getBoolean( String sKey );

  String[] getArrayOfStrings( String sKey );

  <TModel extends IModelAtom> IModelId<TModel> getModel( String sKey );

  <TModel extends IModelAtom> IModelId<TModel>[] getModelsArray( String sKey );
}
