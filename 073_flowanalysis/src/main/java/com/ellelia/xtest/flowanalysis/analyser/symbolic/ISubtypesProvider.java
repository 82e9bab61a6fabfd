package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Interface of subtypes provider.
 * 
 */
public interface ISubtypesProvider {

  /**
   * Returns <code>true</code>, if it is possible that given type has any subtypes different from
   * itself, or <code>false</code>, if given type definitely has no subtypes.
   * @param xtestType model type
   */
  public boolean mayHaveSubtypes( IModelType xtestType );

  /**
   * Returns <code>true</code>, if it is possible for two given model types to have a non empty
   * intersection of their subtype sets (including these two classes themselves), or
   * <code>false</code> if two model types have distinct subtype sets.
   * @param modelType1 first class
   * @param modelType2 second class
   */
  public boolean mayHaveCommonSubtypes( IModelType modelType1, IModelType modelType2 );

  /**
   * Returns <code>true</code>, if it is possible for two given language-specific model types to
   * have a non empty intersection of their subtype sets (including these two classes themselves),
   * or <code>false</code> if two model types have distinct subtype sets.
   * @param xtestType1 first class
   * @param xtestType2 second class
   */
  public boolean mayHaveCommonSubtypes( IModelGeneralType xtestType1, IModelGeneralType xtestType2 );

}
