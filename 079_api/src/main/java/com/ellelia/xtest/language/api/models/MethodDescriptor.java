package com.ellelia.xtest.language.api.models;

import java.io.Serializable;

/**
 * A plain method descriptor: given descriptors of the parameters, the returned value and the
 * target object.
 */
public class MethodDescriptor implements IMethodDescriptor, Serializable {

  private static final long serialVersionUID = 1L;

  private final IParametersDescriptorsProvider _parameters;
  private final LValueDescriptor _returnedValue;
  private final LValueDescriptor _thisValue;

  public MethodDescriptor( LValueDescriptor[] aParameters, LValueDescriptor returnedValue, LValueDescriptor thisValue ) {
    this( new ArrayParametersDescriptorsProvider( aParameters ), returnedValue, thisValue );
  }

  public MethodDescriptor( IParametersDescriptorsProvider parameters, LValueDescriptor returnedValue,
                           LValueDescriptor thisValue ) {
    // Nulls are replaced here so the getters never return null; a null provider acts as one with
    // no parameters.
    _parameters = parameters == null ? new ArrayParametersDescriptorsProvider( null ) : parameters;
    _returnedValue = returnedValue == null ? LValueDescriptor.NOT_AFFECTED : returnedValue;
    _thisValue = thisValue == null ? LValueDescriptor.NOT_AFFECTED : thisValue;
  }

  /**
   * Returns AFFECTED for true and NOT_AFFECTED for false.
   */
  public static LValueDescriptor getLValueDescriptor( boolean bAffected ) {
    return bAffected ? LValueDescriptor.AFFECTED : LValueDescriptor.NOT_AFFECTED;
  }

  @Override
  public LValueDescriptor getParameterDescriptor( int iParameter ) {
    LValueDescriptor result = _parameters.getParameterDescriptor( iParameter );
    // A supplied provider may return null; that is read as NOT_AFFECTED, like an unknown
    // parameter.
    return result == null ? LValueDescriptor.NOT_AFFECTED : result;
  }

  @Override
  public LValueDescriptor getReturnedValueDescriptor() {
    return _returnedValue;
  }

  @Override
  public LValueDescriptor getThisValueDescriptor() {
    return _thisValue;
  }

  @Override
  public String toString() {
    return "params: " + _parameters + ", return: " + _returnedValue + ", this: " + _thisValue; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  /**
   * Parameters descriptors given as an array; parameters beyond its end are NOT_AFFECTED.
   */
  public static final class ArrayParametersDescriptorsProvider implements IParametersDescriptorsProvider, Serializable {

    private static final long serialVersionUID = 1L;

    private final LValueDescriptor[] _aDescriptors;

    public ArrayParametersDescriptorsProvider( LValueDescriptor[] aDescriptors ) {
      // The array is kept as given, not copied, so later changes to it by the caller show through.
      _aDescriptors = aDescriptors == null ? LValueDescriptor.EMPTY : aDescriptors;
    }

    @Override
    public LValueDescriptor getParameterDescriptor( int iParameter ) {
      // Negative indexes, indexes past the end and null slots all read as NOT_AFFECTED; with
      // {AFFECTED}, parameter 3 gives NOT_AFFECTED.
      if( iParameter < 0 || iParameter >= _aDescriptors.length || _aDescriptors[iParameter] == null ) {
        return LValueDescriptor.NOT_AFFECTED;
      }
      return _aDescriptors[iParameter];
    }

    @Override
    public String toString() {
      return java.util.Arrays.toString( _aDescriptors );
    }
  }
}
