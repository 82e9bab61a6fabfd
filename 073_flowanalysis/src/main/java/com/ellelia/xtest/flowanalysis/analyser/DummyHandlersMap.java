package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Handlers map that knows no handler registrations.
 */
final public class DummyHandlersMap implements IHandlersMap {
  private DummyHandlersMap() {
  }

  public Set<IMethodCall> getHandlerRegistrations( String sHandlerType ) {
    // This returns null, not an empty set, as IHandlersMap documents for no registrations.
    return null;
  }

  public Map<String, Set<IMethodCall>> getHandlerRegistrations( IModelMethod method ) {
    // An empty map lets callers call get on the result without a null check.
    return Collections.emptyMap();
  }

  public Set<IMethodCall> getHandlerRegistrations( IModelMethod method, String sHandlerType ) {
    return null;
  }

  public static DummyHandlersMap INSTANCE = new DummyHandlersMap();
}
