/*
 * Builds a persistent locator for a live exception block. It first turns the block into a memento
 * with the path elements serializer, then hands that memento to the memento-based superclass.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.repository.impl.SerializationException;

public class ExceptionBlockLocatorProvider extends ExceptionBlockMementoLocatorProvider {

  public ExceptionBlockLocatorProvider( IPersistentLocatorProvider methodLocatorProvider, PathElementsSerializer pathElementsSerializer ) {
    super( methodLocatorProvider );
    _pathElementsSerializer = pathElementsSerializer;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.incremental.ExceptionBlockMementoLocatorProvider#getLocator(java.lang.Object)
   */
  @Override
  public Object getLocator( Object object ) {
    try {
      IExceptionBlock exceptionBlock = (IExceptionBlock) object;
      // The argument must be an IExceptionBlock, otherwise ClassCastException is thrown. If the
      // memento cannot be built, for example for a block with no leader, the error is logged and
      // null is returned.
      return super.getLocator( new ExceptionsFinderData.ExceptionBlockMemento( exceptionBlock, _pathElementsSerializer ) );
    }
    catch( SerializationException ex ) {
      Logger.INSTANCE.error( ex );
    }

    return null;
  }

  private final PathElementsSerializer _pathElementsSerializer;
}
