package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import java.util.IdentityHashMap;

/**
 * Abstract class represents variable description arguments, i.e. variable that could be described
 */
public abstract class VariableDescriptionArgument extends Argument {

  /**
   * When set, overrides the presentation-derived name returned by getVarUsedName.
   */
  private String _varID;

  @Override
  public abstract VariableDescriptionArgument createCloneObject( IdentityHashMap clones )
    throws CloneNotSupportedException;

  /**
   * Returns kind of variable
   * 
   * @return kind of variable
   */
  public abstract String getKind();

  /**
   * Returns type of variable
   * 
   * @return type of variable
   */
  public abstract String getVariableDescriptionType();

  /**
   * Returns name of the variable
   * 
   * @return name of the variable
   */
  public abstract String getName();

  /**
   * Returns variable unwraped name, i.e. by default if variable has parent description arguments this method will return
   * name without parent.
   * <p/>
   * By default this method is equivalent to {@link #getName()}.
   * 
   * @return unwraped name.
   */
  public String getUnwrapedPresentation() {
    return getName();
  }

  /**
   * Set variable name that represent this to argument.
   * 
   * @param varID variable name used various during presentations.
   */
  public void setVarID( String varID ) {
    _varID = varID;
  }

  /**
   * Returns name of variable used in situations that cannot use nested representation.
   * 
   * @return variable used name
   * @see ILValue
   */
  public String getVarUsedName() {
    // An explicit variable ID, once set, always wins over the computed presentation.
    if( _varID != null ) {
      return _varID;
    }

    // Subclasses that override getUnwrapedPresentation change this fallback too, for example by
    // adding the parent chain.
    return getUnwrapedPresentation();
  }

  /**
   * Returns signature of the variable
   * 
   * @return signature of the variable
   */
  public String getSignature() {
    // By default the signature is the plain name; subclasses may override it.
    return getName();
  }

}
