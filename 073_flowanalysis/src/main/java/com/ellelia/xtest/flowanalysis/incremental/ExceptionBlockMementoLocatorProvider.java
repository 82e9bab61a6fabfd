/*
 * Turns an exception block memento into a persistent locator by letting the memento resolve its
 * method part through the provider given at construction.
 */
package com.ellelia.xtest.flowanalysis.incremental;

public class ExceptionBlockMementoLocatorProvider implements IPersistentLocatorProvider {

  public ExceptionBlockMementoLocatorProvider( IPersistentLocatorProvider methodLocatorProvider ) {
    _methodLocatorProvider = methodLocatorProvider;
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.incremental.IPersistentLocatorProvider#getLocator(java.lang.Object)
   */
  @Override
  public Object getLocator( Object object ) {
    // Any other argument type fails with ClassCastException; a null locator from the memento is
    // returned as is.
    ExceptionsFinderData.ExceptionBlockMemento memento = (ExceptionsFinderData.ExceptionBlockMemento) object;
    return memento.getLocator( _methodLocatorProvider );
  }

  private final IPersistentLocatorProvider _methodLocatorProvider;

}
