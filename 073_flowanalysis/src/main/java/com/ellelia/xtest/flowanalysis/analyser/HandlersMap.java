package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Handlers map built in memory by {@link HandlersMapBuilder}.
 */
public class HandlersMap implements IHandlersMap {

  private final Map<String, Set<IMethodCall>> _handlers;
  private final Map<IModelMethod, Map<String, Set<IMethodCall>>> _handlersForMethod;

  public HandlersMap( Map<String, Set<IMethodCall>> handlers,
                      Map<IModelMethod, Map<String, Set<IMethodCall>>> handlersForMethod ) {
    // Both maps are kept as given, not copied, so later changes to them are visible through this
    // object.
    _handlers = handlers;
    _handlersForMethod = handlersForMethod;
  }

  @Override
  public Set<IMethodCall> getHandlerRegistrations( String sHandlerType ) {
    // Returns null for a handler type with no registrations, as the interface allows.
    return _handlers.get( sHandlerType );
  }

  @Override
  public Map<String, Set<IMethodCall>> getHandlerRegistrations( IModelMethod method ) {
    Map<String, Set<IMethodCall>> result = _handlersForMethod.get( method );
    // An unknown method gets an empty map, so the overload below can call get without a null
    // check.
    return result == null ? Collections.<String, Set<IMethodCall>>emptyMap() : result;
  }

  @Override
  public Set<IMethodCall> getHandlerRegistrations( IModelMethod method, String sHandlerType ) {
    // Still null when the method has no registrations of this type.
    return getHandlerRegistrations( method ).get( sHandlerType );
  }
}
