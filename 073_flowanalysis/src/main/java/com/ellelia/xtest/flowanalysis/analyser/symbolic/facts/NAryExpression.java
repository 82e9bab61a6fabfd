/*
 * Represents a function, given either as an IFunction or as a bare operator, applied to an array
 * of operand values; it is the right-hand side of an n-ary fact. Equality and hashing follow the
 * function's commutativity, so that f(a,b) and f(b,a) match when order is irrelevant. The operand
 * array is handed out directly by getOperands, and writes into it change the expression in place.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.facts;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IUnknownValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

public class NAryExpression implements IDeepCloneable {

  private final IFunction _function;
  /**
   * Returned as the same array, not a copy; replacers rely on this to substitute operands in
   * place.
   */
  private Value[] _operands = null;

  public NAryExpression( Operator operator, Value... operands ) {
    _function = new SimpleFunction( operator );
    _operands = operands;
  }

  public NAryExpression( IFunction function, Value... operands ) {
    _function = function;
    _operands = operands;
  }

  public Operator getOperator() {
    return _function.getOperator();
  }

  public IFunction getFunction() {
    return _function;
  }

  public Value[] getOperands() {
    return _operands;
  }

  public void visitValues( IUnknownValueVisitor visitor ) {
    for( int i = 0; i < _operands.length; i++ ) {
      // Constants among the operands are skipped; only unknown values are visited.
      if( _operands[i] instanceof UnknownValue ) {
        visitor.visitUnknownValue( (UnknownValue)_operands[i] );
      }
    }
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj != null && getClass().equals( obj.getClass() ) ) {
      NAryExpression other = (NAryExpression)obj;
      if( !_function.equals( other._function ) ) {
        return false;
      }
      // For commutative functions the operands are compared as multisets, ignoring order.
      if( _function.isCommutative() ) {
        if( _operands.length != other._operands.length ) {
          return false;
        }
        // Each matched operand is removed from the copy, so duplicates must match in count: [a, a,
        // b] against [a, b, b] fails on the second a.
        ArrayList<Value> rest = new ArrayList<Value>( Arrays.asList( other._operands ) );
        for( Value operand : _operands ) {
          if( !rest.remove( operand ) ) {
            return false;
          }
        }
        return true;
      }
      return Arrays.equals( _operands, other._operands );
    }
    return false;
  }

  @Override
  public int hashCode() {
    // XOR of the operand hashes does not depend on order, so commutative expressions that are
    // equal as multisets get equal hashes. Duplicate operands cancel out: f(a, a) hashes like f
    // alone.
    int result = _function.hashCode();
    for( int i = 0; i < _operands.length; i++ ) {
      result ^= _operands[i].hashCode();
    }
    // The +1 changes the hash of non-commutative expressions relative to the plain XOR used for
    // commutative ones.
    if( !_function.isCommutative() ) {
      result += 1;
    }
    return result;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The shallow clone shares _operands, so a new array is made; the operand values themselves
    // are the same references in both copies.
    NAryExpression clon = (NAryExpression)super.clone();
    clones.put( this, clon );
    Value[] clonedOperands = new Value[_operands.length];
    System.arraycopy( _operands, 0, clonedOperands, 0, _operands.length );
    clon._operands = clonedOperands;
    return clon;
  }

  @Override
  public String toString() {
    // Prints the operator and then each operand followed by a space, e.g. "OP: a b ".
    StringBuilder sb = new StringBuilder();
    sb.append( getOperator() ).append( ": " );
    for( int i = 0; i < _operands.length; i++ ) {
      sb.append( _operands[i] ).append( ' ' );
    }
    return sb.toString();
  }

  private static class SimpleFunction implements IFunction {

    private final Operator _operator;

    public SimpleFunction( Operator operator ) {
      _operator = operator;
    }

    @Override
    public Operator getOperator() {
      return _operator;
    }

    @Override
    public boolean equals( Object obj ) {
      if( obj != null && getClass().equals( obj.getClass() ) ) {
        return _operator.equals( ((SimpleFunction)obj)._operator );
      }
      return false;
    }

    @Override
    public int hashCode() {
      return _operator.hashCode();
    }

    @Override
    public boolean isCommutative() {
      // Only a binary operator can be commutative; any other operator keeps its operand order.
      return _operator instanceof BinaryOperator && ((BinaryOperator)_operator).isCommutative();
    }
  }
}
