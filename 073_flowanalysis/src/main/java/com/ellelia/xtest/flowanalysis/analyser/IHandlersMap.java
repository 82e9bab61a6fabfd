package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Map;
import java.util.Set;

/**
 * Calls that register handlers (for example thread entry functions or signal handlers), found by
 * pre-analysis.
 */
public interface IHandlersMap {

  /**
   * Returns the registration calls of the handler type, or null when there is none.
   */
  Set<IMethodCall> getHandlerRegistrations( String sHandlerType );

  /**
   * Returns, per handler type, the calls that register the method as a handler.
   */
  Map<String, Set<IMethodCall>> getHandlerRegistrations( IModelMethod method );

  /**
   * Returns the calls that register the method as a handler of the type, or null.
   */
  Set<IMethodCall> getHandlerRegistrations( IModelMethod method, String sHandlerType );
}
