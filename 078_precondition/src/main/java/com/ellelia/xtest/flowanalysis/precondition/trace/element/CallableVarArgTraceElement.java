/*
 * Base for trace elements that hold one callable variable argument. Equality and hashing go to
 * that argument, and the instanceof check is against this base class, so two elements of different
 * subclasses that wrap equal arguments are equal.
 */
package com.ellelia.xtest.flowanalysis.precondition.trace.element;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;

public abstract class CallableVarArgTraceElement<T extends CallableVariableArgument> implements ITraceElement<T>
{
  private final T _argument;

  public CallableVarArgTraceElement( T argument )
  {
    _argument = argument;
  }

  @Override
  public T getArgument()
  {
    return _argument;
  }

  @Override
  public int hashCode()
  {
    return _argument.hashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if( !( obj instanceof CallableVarArgTraceElement<?> ))
      return false;

    CallableVarArgTraceElement<?> other = (CallableVarArgTraceElement<?>)obj;
    return _argument.equals(other._argument);
  }

  /**
   * Adds the argument's identity hash so entries that print alike but are distinct objects can be
   * told apart.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("Arg: ").append( _argument.toString() );
    sb.append(" id: [").append( System.identityHashCode( _argument )).append("]");
    return sb.toString();
  }
}
