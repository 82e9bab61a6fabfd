package com.ellelia.xtest.cpp.flowanalyzer.language;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.util.List;

/**
 * Conversions between model atoms and their identifiers used by the C/C++ model elements, which
 * hold their references as identifiers (so that the elements read back from stored data resolve
 * them lazily).
 */
public final class UCppModelIds {

  private UCppModelIds() {}

  /**
   * Fills the given array with the atoms of the identifiers, in order, and returns it.
   */
  public static <T extends IModelAtom> T[] toModels( List<IModelId<T>> ids, T[] aResult ) {
    // The length of aResult sets how many ids are read. ids must hold at least that many,
    // otherwise get throws.
    for( int i = 0; i < aResult.length; i++ ) {
      aResult[i] = ids.get( i ).getModel();
    }
    return aResult;
  }

  public static <T extends IModelAtom> T model( IModelId<T> id ) {
    // Null maps to null in both directions, so optional references can be stored as null
    // identifiers.
    return id == null ? null : id.getModel();
  }

  public static <T extends IModelAtom> IModelId<T> id( T model ) {
    return model == null ? null : ModelIdFactory.getModelIdentifier( model );
  }
}
