package com.ellelia.xtest.language.api.models;

/**
 * What a model says about one aspect of a method.
 */
public interface IModelDescriptor {

  /**
   * Shared zero-length array, used when no descriptor results.
   */
  IModelDescriptor[] EMPTY = new IModelDescriptor[0];

  ModelAspectId getModelAspectId();
}
