package com.ellelia.xtest.language.api.models;

/**
 * Descriptor of a method checking its argument for null: it returns the checker result (true or
 * false) when the argument is null.
 */
public class NullCheckerModelMethodDescriptor extends ModelMethodDescriptor {

  private static final long serialVersionUID = 1L;

  private final boolean _bCheckerResult;

  public NullCheckerModelMethodDescriptor( ModelAspectId aspect, boolean bCheckerResult ) {
    // No parameter descriptors. The returned value is affected and the target object is not.
    super( aspect, LValueDescriptor.EMPTY, LValueDescriptor.AFFECTED, LValueDescriptor.NOT_AFFECTED );
    _bCheckerResult = bCheckerResult;
  }

  public NullCheckerModelMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                           boolean bCheckerResult ) {
    // The same as above, except that the parameter descriptors come from the provider.
    super( aspect, parameters, LValueDescriptor.AFFECTED, LValueDescriptor.NOT_AFFECTED );
    _bCheckerResult = bCheckerResult;
  }

  /**
   * Returns what the method returns for a null argument.
   */
  public boolean getCheckerResult() {
    return _bCheckerResult;
  }
}
