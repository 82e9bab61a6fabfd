package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.repository.impl.SerializationException;

/**
 * Locates a method call by the locator of its graph and its index in the graph.
 */
public class MethodCallLocatorProvider implements IPersistentLocatorProvider {

  private final IPersistentLocatorProvider _methodLocatorProvider;
  private final PathElementsSerializer _pathElementsSerializer;

  public MethodCallLocatorProvider( IPersistentLocatorProvider methodLocatorProvider,
                                    PathElementsSerializer pathElementsSerializer ) {
    _methodLocatorProvider = methodLocatorProvider;
    _pathElementsSerializer = pathElementsSerializer;
  }

  @Override
  public Object getLocator( Object object ) {
    // The object must be an IMethodCall, or a ClassCastException is thrown. A call whose locator
    // cannot be built is logged and gives null.
    try {
      IMethodCall methodCall = (IMethodCall)object;
      return new ExceptionsFinderData.MethodCallMemento( methodCall, _pathElementsSerializer )
        .getLocator( _methodLocatorProvider );
    } catch( SerializationException e ) {
      Logger.INSTANCE.error( e );
      return null;
    }
  }
}
