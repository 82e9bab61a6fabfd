/*
 * Thin wrapper that binds a handlers map to a HandlersMapStorage and forwards store calls and
 * change checks to it. A storage must be attached, by the second constructor or by attach, before
 * store or shouldRerunAnalysis is called.
 */
package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.analyser.IHandlersMap;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.repository.impl.ElementSerializer;

import java.io.IOException;

final class HandlersMapTracker {

  private HandlersMapStorage _storage;
  private final IHandlersMap _handlersMap;

  HandlersMapTracker(IHandlersMap handlersMap) {
    this._handlersMap = handlersMap;
  }

  HandlersMapTracker(JcsRepositoryFactory repositoryFactory,
                     ElementSerializer serializer,
                     IPersistentLocatorProvider locatorProvider,
                     IHandlersMap handlersMap) throws IOException {
    this(handlersMap);
    attach(new HandlersMapStorage(repositoryFactory, serializer, locatorProvider));
  }

  public void attach(HandlersMapStorage storage) {
    this._storage = storage;
    this._storage.setHandlersMap(_handlersMap);
  }

  public boolean shouldRerunAnalysis(IModelMethod method) {
    return this._storage.shouldRerunAnalysis(method);
  }

  public void store(IModelMethod method) {
    this._storage.store(method);
  }

  /**
   * Nulls the storage after closing it, so a second close does nothing.
   */
  public void close() {
    if (_storage != null) {
      _storage.close();
      _storage = null;
    }
  }

}
