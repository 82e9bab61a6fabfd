/*
 * Base for typed variable arguments; it shows each one as its used name in braces and reports the
 * argument itself as its only variable description.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Abstract class represents variable arguments
 */
public abstract class VariableArgument extends TypedArgument {

  @Override
  public abstract VariableArgument createCloneObject( IdentityHashMap clones )
    throws CloneNotSupportedException;

  @Override
  public String getPresentation() {
    StringBuilder sb = new StringBuilder();
    // For example a used name x gives {x}.
    sb.append( "{" );
    sb.append( getVarUsedName() );
    sb.append( "}" );
    return sb.toString();
  }

  @Override
  public Set<VariableDescriptionArgument> collectVarDescArguments() {
    Set<VariableDescriptionArgument> retArgs = new HashSet<>();
    retArgs.add( this );
    return retArgs;
  }

  protected final String getThisArgumentDescriptionType() {
    // Turns this argument's model type into its presentation type string; it is final, so
    // subclasses cannot change it.
    return UArgument.getPresentationType( getType() );
  }
}
