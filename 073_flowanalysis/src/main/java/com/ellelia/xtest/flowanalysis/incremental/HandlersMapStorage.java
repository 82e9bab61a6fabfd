/*
 * Persists, for each analysed method, the set of methods that contain its handler registration
 * calls, and reports whether that set has changed since it was stored. The work is done by an
 * inner AbstractMethodPropertiesStorage named by HANDLER_METHODS_STORAGE_NAME. The handlers map
 * that supplies its properties is given later through setHandlersMap, separately from
 * construction.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class HandlersMapStorage {
  
  private IHandlersMap _handlersMap;
  
  private HandlersRegistrationStorage _handlersRegistrationStorage;
  
  public static final String HANDLER_METHODS_STORAGE_NAME = "handlerRegistrationMethods";

  HandlersMapStorage(JcsRepositoryFactory repositoryFactory,
                     ElementSerializer serializer,
                     IPersistentLocatorProvider locatorProvider) throws IOException {
    this._handlersRegistrationStorage = new HandlersRegistrationStorage(repositoryFactory,
                                                                        serializer,
                                                                        locatorProvider);
  }

  void setHandlersMap(IHandlersMap handlersMap) {
    this._handlersMap = handlersMap;
  }

  /**
   * A non-static inner class, so getProperties can read the enclosing _handlersMap.
   */
  private final class HandlersRegistrationStorage extends AbstractMethodPropertiesStorage {

    HandlersRegistrationStorage(JcsRepositoryFactory repositoryFactory,
                                ElementSerializer serializer,
                                IPersistentLocatorProvider locatorProvider) throws IOException {
      super(repositoryFactory, HANDLER_METHODS_STORAGE_NAME, serializer, locatorProvider);
    }

    @Override
    protected Object[] getProperties(IModelMethod method) {
      Map<String, Set<IMethodCall>> methods = _handlersMap.getHandlerRegistrations(method);
      Set<IModelMethod> registrations = new LinkedHashSet<IModelMethod>();
      if (methods != null) {
        for (Map.Entry<String, Set<IMethodCall>> entry : methods.entrySet()) {
          for (IMethodCall call : entry.getValue()) {
            registrations.add(call.getCfg().getMethod());
          }
        }
      }
      return registrations.toArray(new IModelMethod[registrations.size()]);
    }

  }

  public void close() {
    this._handlersRegistrationStorage.close();
  }

  /**
   * Wraps the method in a one-element key array, the same key shape that shouldRerunAnalysis uses.
   */
  public void store(IModelMethod method) {
    this._handlersRegistrationStorage.store(new Object[]{method});
  }

  public boolean shouldRerunAnalysis(IModelMethod method) {
    return this._handlersRegistrationStorage.changed(new Object[]{method});
  }
}
