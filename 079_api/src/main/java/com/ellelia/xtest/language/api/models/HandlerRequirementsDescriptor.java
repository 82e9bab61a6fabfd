package com.ellelia.xtest.language.api.models;

/**
 * Descriptor of a method registering a handler (a thread entry, a signal handler, ...): the
 * affected parameters are the handlers, of the given type.
 */
public class HandlerRequirementsDescriptor extends ModelMethodDescriptor {

  private static final long serialVersionUID = 1L;

  private final String _sType;

  public HandlerRequirementsDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                        LValueDescriptor returnedValue, LValueDescriptor thisValue, String sType ) {
    super( aspect, parameters, returnedValue, thisValue );
    _sType = sType;
  }

  public HandlerRequirementsDescriptor( ModelAspectId aspect, LValueDescriptor[] aParameters,
                                        LValueDescriptor returnedValue, LValueDescriptor thisValue, String sType ) {
    super( aspect, aParameters, returnedValue, thisValue );
    _sType = sType;
  }

  /**
   * Returns the type of the handlers.
   */
  public String getType() {
    return _sType;
  }
}
