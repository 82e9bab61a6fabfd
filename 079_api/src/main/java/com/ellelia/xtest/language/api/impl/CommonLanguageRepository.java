package com.ellelia.xtest.language.api.impl;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

/**
 * Resolves the keys held by the common model elements to the elements stored in the
 * {@link LanguageModelRepository}. An unknown or null key resolves to null.
 */
public final class CommonLanguageRepository {

  /**
   * Holds no state; all lookups go to the repository.
   */
  public static final CommonLanguageRepository INSTANCE = new CommonLanguageRepository();

  private CommonLanguageRepository() {
  }

  public IModelType getType( String sKey ) {
    IModelAtom atom = LanguageModelRepository.retrieve( sKey );
    // A key of another kind of element gives null rather than a cast failure.
    return ( atom instanceof IModelType ) ? (IModelType)atom : null;
  }

  public IModelGeneralType getGeneralType( String sKey ) {
    IModelAtom atom = LanguageModelRepository.retrieve( sKey );
    return ( atom instanceof IModelGeneralType ) ? (IModelGeneralType)atom : null;
  }

  /**
   * Resolves every key of the array, keeping the order; a null array gives an empty one.
   */
  public IModelGeneralType[] getGeneralTypeArray( String[] asKeys ) {
    if( asKeys == null ) {
      // A null array answers the shared EMPTY constant.
      return IModelGeneralType.EMPTY;
    }
    IModelGeneralType[] result = new IModelGeneralType[asKeys.length];
    for( int i = 0; i < asKeys.length; i++ ) {
      // An unresolved key leaves null at its position, so indexes still line up with the keys.
      result[i] = getGeneralType( asKeys[i] );
    }
    return result;
  }
}
