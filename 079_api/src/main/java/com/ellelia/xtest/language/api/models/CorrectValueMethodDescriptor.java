package com.ellelia.xtest.language.api.models;

import java.util.Map;

/**
 * A method descriptor with the values the method is expected to get and return: a constraint of
 * the returned value and of some parameters (by index).
 */
public class CorrectValueMethodDescriptor extends ModelMethodDescriptor {

  private static final long serialVersionUID = 1L;

  private final ILValueConstraint _returnValueConstraint;
  /**
   * May be null; keys are 0 based parameter indexes, and the map is kept as given, not copied.
   */
  private final Map<Integer, ILValueConstraint> _parameterConstraints;

  public CorrectValueMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                       LValueDescriptor returnedValue, LValueDescriptor thisValue,
                                       ILValueConstraint returnValueConstraint,
                                       Map<Integer, ILValueConstraint> parameterConstraints ) {
    super( aspect, parameters, returnedValue, thisValue );
    _returnValueConstraint = returnValueConstraint;
    _parameterConstraints = parameterConstraints;
  }

  /**
   * Returns the constraint of the returned value, or null.
   */
  public ILValueConstraint getReturnValueConstraint() {
    return _returnValueConstraint;
  }

  /**
   * Returns the constraint of the parameter of the given (0 based) index, or null.
   */
  public ILValueConstraint getParameterConstraint( int iParameter ) {
    // A null map means no parameter has a constraint; the boxed index matches the Integer keys.
    return _parameterConstraints == null ? null : _parameterConstraints.get( Integer.valueOf( iParameter ) );
  }
}
