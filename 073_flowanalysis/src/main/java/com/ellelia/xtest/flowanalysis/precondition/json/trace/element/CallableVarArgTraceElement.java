/*
 * Base for trace elements that carry a callable variable argument, which Trace numbers after
 * grouping. Equality and hashing delegate to the argument. Because equals checks only for this
 * base class, elements of different subclasses that wrap equal arguments compare equal. toString
 * appends the argument's identity hash so that distinct but equal argument objects can be told
 * apart.
 */
package com.ellelia.xtest.flowanalysis.precondition.json.trace.element;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.CallableVariableArgument;

/**
 * Trace element wrapping a callable variable argument.
 */
public abstract class CallableVarArgTraceElement<T extends CallableVariableArgument> implements ITraceElement<T> {

    public CallableVarArgTraceElement( T argument_ ) {
        _argument = argument_;
    }

    final private T _argument;

    @Override
    public T getArgument() {
        return _argument;
    }

    @Override
    public int hashCode() {
        return _argument.hashCode();
    }

    @Override
    public boolean equals( Object obj_ ) {
        if( !(obj_ instanceof CallableVarArgTraceElement) ) {
            return false;
        }
        CallableVarArgTraceElement<?> other = (CallableVarArgTraceElement)obj_;

        return _argument.equals( other._argument );
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Arg: " ).append( _argument.toString() );
        sb.append( " id: [" ).append( System.identityHashCode( _argument ) ).append( "]" );
        return sb.toString();
    }
}
