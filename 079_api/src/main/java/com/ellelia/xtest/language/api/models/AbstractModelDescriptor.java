package com.ellelia.xtest.language.api.models;

import java.io.Serializable;

/**
 * Base of model descriptors.
 */
public abstract class AbstractModelDescriptor implements IModelDescriptor, Serializable {

  private static final long serialVersionUID = 1L;

  @Override
  public String toString() {
    // Gives the simple class name and the aspect id in brackets.
    return getClass().getSimpleName() + '[' + getModelAspectId() + ']';
  }
}
