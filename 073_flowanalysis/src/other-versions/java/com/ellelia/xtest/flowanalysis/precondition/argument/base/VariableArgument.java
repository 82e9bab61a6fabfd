package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Base class for abstractions of variables.
 * 
 * 
 */
public abstract class VariableArgument extends TypedArgument {

  private String _varID;

  @Override
  public abstract VariableArgument createCloneObject( IdentityHashMap clones ) throws CloneNotSupportedException;

  /**
   * Returns unwrapped presentation of this variable.
   * 
   * @return unwrapped presentation of this variable.
   */
  public String getUnwrapedPresentation() {
    return getName();
  }

  /**
   * Sets an ID of this variable.
   * <br>This ID is returned by the <code>getVarUsedName()</code> method when it is not null.
   * 
   * @param varID ID of this variable.
   * @see getVarUsedName().
   */
  public void setVarID( String varID ) {
    _varID = varID;
  }

  /**
   * Returns a short name representing this variable within this condition.
   * 
   * @return a short name representing this variable within this condition.
   */
  public String getVarUsedName() {
    // An ID set through setVarID() always takes precedence; null falls back to the unwrapped
    // presentation, which by default is getName().
    if( _varID != null ) return _varID;

    return getUnwrapedPresentation();
  }

  @Override
  public String getPresentation() {
    StringBuilder presentation = new StringBuilder();

    // Wraps the used name in braces, e.g. an ID "v1" gives "{v1}".
    presentation.append( "{" );
    presentation.append( getVarUsedName() );
    presentation.append( "}" );

    return presentation.toString();
  }

  @Override
  public Set<VariableArgument> collectVarDescArguments() {
    Set<VariableArgument> result = new HashSet<VariableArgument>();
    // A variable reports only itself; composite subclasses override to merge their parts.
    result.add( this );

    return result;
  }

  final protected String getThisArgumentDescriptionType() {
    return UArgument.getPresentationType( getType() );
  }

}
