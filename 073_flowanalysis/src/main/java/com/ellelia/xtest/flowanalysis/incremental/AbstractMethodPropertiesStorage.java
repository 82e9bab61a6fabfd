package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

/**
 * Properties storage whose elements are methods.
 */
abstract class AbstractMethodPropertiesStorage extends AbstractPropertiesStorage {

  protected AbstractMethodPropertiesStorage( JcsRepositoryFactory repositoryFactory, String sName,
                                             ElementSerializer serializer,
                                             IPersistentLocatorProvider locatorProvider )
    throws IOException {
    super( repositoryFactory, sName, serializer, locatorProvider );
  }

  protected AbstractMethodPropertiesStorage( JcsRepositoryFactory repositoryFactory, String sName, Integer scopeId,
                                             ElementSerializer serializer,
                                             IPersistentLocatorProvider locatorProvider )
    throws IOException {
    super( repositoryFactory, sName, scopeId, serializer, locatorProvider );
  }

  /**
   * Properties of the method, compared element by element with the stored array.
   */
  protected abstract Object[] getProperties( IModelMethod method );

  /**
   * Final, so every element goes through the method overload. An element that is not an
   * IModelMethod fails here with ClassCastException.
   */
  @Override
  protected final Object[] getProperties( Object object ) {
    return getProperties( (IModelMethod)object );
  }
}
