package com.ellelia.xtest.language.api.models.util;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.IModelId;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for model identifiers.
 */
public final class LanguageModelUtils {

  private LanguageModelUtils() {
  }

  /**
   * Resolves the identifiers to their models, in the same order.
   */
  public static <T extends IModelAtom> List<T> arrayOfIdentifiersToListOfModels( IModelId<T>[] aIds ) {
    // A null array gives an empty list. Null ids stay as null entries, so positions match the
    // array.
    List<T> result = new ArrayList<T>( aIds == null ? 0 : aIds.length );
    if( aIds != null ) {
      for( IModelId<T> id : aIds ) {
        result.add( id == null ? null : id.getModel() );
      }
    }
    return result;
  }
}
