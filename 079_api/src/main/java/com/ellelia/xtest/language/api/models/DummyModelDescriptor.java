package com.ellelia.xtest.language.api.models;

/**
 * A descriptor telling only that a method has the aspect.
 */
public class DummyModelDescriptor extends AbstractModelDescriptor {

  private static final long serialVersionUID = 1L;

  /**
   * The aspect is all the descriptor holds.
   */
  private final ModelAspectId _aspect;

  public DummyModelDescriptor( ModelAspectId aspect ) {
    _aspect = aspect;
  }

  @Override
  public ModelAspectId getModelAspectId() {
    return _aspect;
  }
}
