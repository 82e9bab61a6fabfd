package com.ellelia.xtest.language.api.models;

import java.util.BitSet;

/**
 * A method descriptor of one model aspect.
 */
public class ModelMethodDescriptor extends MethodDescriptor implements IModelDescriptor {

  private static final long serialVersionUID = 1L;

  /**
   * Descriptor of the terminating methods (which end the program or thread).
   */
  public static final ModelMethodDescriptor TERMINATOR_DESCRIPTOR =
    new ModelMethodDescriptor( ModelAspectId.TERMINATOR_MODEL, false, false );

  private final ModelAspectId _aspect;

  public ModelMethodDescriptor( ModelAspectId aspect, LValueDescriptor[] aParameters, LValueDescriptor returnedValue,
                                LValueDescriptor thisValue ) {
    super( aParameters, returnedValue, thisValue );
    _aspect = aspect;
  }

  public ModelMethodDescriptor( ModelAspectId aspect, IParametersDescriptorsProvider parameters,
                                LValueDescriptor returnedValue, LValueDescriptor thisValue ) {
    super( parameters, returnedValue, thisValue );
    _aspect = aspect;
  }

  /**
   * A descriptor affecting no parameter and, as given, the returned value and the target object.
   */
  public ModelMethodDescriptor( ModelAspectId aspect, boolean bReturnedValueAffected, boolean bThisAffected ) {
    // Has no parameter descriptors at all.
    this( aspect, LValueDescriptor.EMPTY, getLValueDescriptor( bReturnedValueAffected ), getLValueDescriptor( bThisAffected ) );
  }

  /**
   * A descriptor affecting the parameters whose bits are set.
   */
  public ModelMethodDescriptor( ModelAspectId aspect, BitSet affectedParameters ) {
    // The returned value and the target object are never affected here.
    this( aspect, toDescriptors( affectedParameters ), LValueDescriptor.NOT_AFFECTED, LValueDescriptor.NOT_AFFECTED );
  }

  private static LValueDescriptor[] toDescriptors( BitSet affectedParameters ) {
    // BitSet.length() is the highest set bit plus one, so trailing clear bits add nothing. Bits
    // {0, 2} give 3 entries: affected, not affected, affected. An empty set gives an empty array.
    LValueDescriptor[] result = new LValueDescriptor[affectedParameters.length()];
    for( int i = 0; i < result.length; i++ ) {
      result[i] = getLValueDescriptor( affectedParameters.get( i ) );
    }
    return result;
  }

  /**
   * Returns a descriptor of the aspect affecting nothing.
   */
  public static ModelMethodDescriptor createEmptyModelMethodDescriptor( ModelAspectId aspect ) {
    return new ModelMethodDescriptor( aspect, false, false );
  }

  /**
   * Returns a descriptor of the aspect affecting every parameter, the returned value and the target
   * object.
   */
  public static ModelMethodDescriptor createAnyModelMethodDescriptor( ModelAspectId aspect ) {
    // The provider answers AFFECTED for any index, so there is no fixed parameter count.
    return new ModelMethodDescriptor( aspect, new AllAffectedProvider(), LValueDescriptor.AFFECTED, LValueDescriptor.AFFECTED );
  }

  @Override
  public ModelAspectId getModelAspectId() {
    return _aspect;
  }

  @Override
  public String toString() {
    return _aspect + ": " + super.toString(); //$NON-NLS-1$
  }

  /**
   * Serializable so that it can be serialized with the descriptor holding it.
   */
  private static final class AllAffectedProvider implements IParametersDescriptorsProvider, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public LValueDescriptor getParameterDescriptor( int iParameter ) {
      return LValueDescriptor.AFFECTED;
    }

    @Override
    public String toString() {
      return "all"; //$NON-NLS-1$
    }
  }
}
