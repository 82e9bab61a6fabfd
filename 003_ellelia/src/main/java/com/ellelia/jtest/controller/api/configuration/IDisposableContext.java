package com.ellelia.jtest.controller.api.configuration;

/**
 * A context whose data can be released after a run.
 */
public interface IDisposableContext {

  /**
   * Call this after a run, once the context data is no longer needed.
   */
  void dispose();
}
