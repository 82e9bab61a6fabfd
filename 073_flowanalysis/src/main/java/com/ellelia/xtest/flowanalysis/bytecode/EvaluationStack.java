/*
 * Models an operand stack of simple expressions on an ArrayList whose last element is the top.
 * Snapshots let a caller save the contents as an array and later replace the whole stack with it.
 * Index lookup and replacement allow an entry to be swapped in place.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;

import java.util.ArrayList;
import java.util.List;

public class EvaluationStack {

  private final List<ISimpleExpression> _stack = new ArrayList<>();

  public ISimpleExpression push( ISimpleExpression aValue )
  {
    _stack.add( aValue );
    return aValue;
  }

  public void push( ISimpleExpression[] aValues )
  {
    for( int i = 0; i < aValues.length; i++ ) {
      _stack.add( aValues[i] );
    }
  }

  public ISimpleExpression pop()
  {
    // An empty stack makes ArrayList.remove(-1) throw IndexOutOfBoundsException.
    return _stack.remove( _stack.size() - 1 );
  }

  /**
   * Fills the array from its end, so the entries keep their stack order. Example: for stack [a, b,
   * c], pop(2) returns [b, c] and leaves [a]. A count of zero returns the shared EMPTY array.
   */
  public ISimpleExpression[] pop( int aCount )
  {
    if( aCount == 0 ) {
      return USimpleExpression.EMPTY;
    }
    ISimpleExpression[] result = new ISimpleExpression[aCount];
    for( int i = result.length - 1; i >= 0; i-- ) {
      result[i] = pop();
    }
    return result;
  }

  public ISimpleExpression peek()
  {
    // Throws on an empty stack, like pop.
    return _stack.get( _stack.size() - 1 );
  }

  public boolean isEmpty()
  {
    return _stack.isEmpty();
  }

  public int size()
  {
    return _stack.size();
  }

  public void clear()
  {
    _stack.clear();
  }

  public ISimpleExpression[] getSnapshot()
  {
    return USimpleExpression.toArray( _stack );
  }

  /**
   * Discards the current contents, then pushes the array entries so that index 0 ends up at the
   * bottom.
   */
  public void restoreFromSnapshot( ISimpleExpression[] aSnapshot )
  {
    _stack.clear();
    for( int i = 0; i < aSnapshot.length; i++ ) {
      _stack.add( aSnapshot[i] );
    }
  }

  /**
   * Counts from the bottom, matches with equals, and returns -1 when the value is absent.
   */
  public int indexOf( ISimpleExpression aValue )
  {
    return _stack.indexOf( aValue );
  }

  public void set( int aIndex, ISimpleExpression aValue )
  {
    _stack.set( aIndex, aValue );
  }
}
