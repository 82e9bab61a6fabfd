package com.ellelia.xtest.language.api.models.util;

import com.ellelia.xtest.language.api.IModelAtom;
import com.ellelia.xtest.language.api.models.LanguageModelRepository;

/**
 * Replaces language elements with stand-ins holding their unique keys (and keeps the elements in
 * the {@link LanguageModelRepository}, where {@link ModelElementsFinder} finds them again).
 */
public class FakeModelElementsFinder extends AbstractModelElementsFinder {

  @Override
  public Object lookup( Object object ) {
    if( object instanceof IModelAtom ) {
      IModelAtom atom = (IModelAtom)object;
      // Stored before returning the reference, so that ModelElementsFinder can retrieve this same
      // object by its key when reading.
      LanguageModelRepository.store( atom );
      return new ModelElementReference( atom.getUniqueKey() );
    }
    return object;
  }
}
