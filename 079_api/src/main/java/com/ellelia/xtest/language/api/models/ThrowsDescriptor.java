package com.ellelia.xtest.language.api.models;

/**
 * Descriptor of the exceptions a method throws: the names of their types.
 */
public class ThrowsDescriptor extends AbstractModelDescriptor {

  private static final long serialVersionUID = 1L;

  private final ModelAspectId _aspect;
  private final String[] _asThrownTypes;

  public ThrowsDescriptor( ModelAspectId aspect, String[] asThrownTypes ) {
    _aspect = aspect;
    // The array is neither copied here nor in the getter, so callers share it.
    _asThrownTypes = asThrownTypes;
  }

  @Override
  public ModelAspectId getModelAspectId() {
    return _aspect;
  }

  public String[] getThrownTypes() {
    return _asThrownTypes;
  }
}
