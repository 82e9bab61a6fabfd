/*
 * Models a simple variable as an lvalue that also carries the expression currently known to be its
 * value. Identity, type, null-ness, visiting and parent lvalue visits are all delegated to that
 * decorated value, which setDecorated may replace with a constant's named form or with another
 * wrapper. The static helpers strip wrappers back out of expressions. unwrap rewrites array,
 * pointer and field accesses in place, unwrapLValue puts the original variable back in lvalue
 * positions, and unwrapDefiningExpression applies this to operator operands. processExpression and
 * the reader constructor exchange the variable/value pair under two fixed keys.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.Constant;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.FieldAccess;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ITyped;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IValueProvider;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.LValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.OperatorExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.PointerDeref;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

public final class VariableWrapper extends LValue {

  private static final long serialVersionUID = 8504144030605277906L;
  /**
   * The variable this wrapper stands for. It never changes, and it is what toString prints first,
   * what gets serialized under the "orig" key and what unwrapLValue puts back.
   */
  private final ISimpleLValue _originalVariable;
  /**
   * The value currently known for the variable. It starts as the variable itself and is only
   * changed through setDecorated.
   */
  private ITyped _decorated;

  private static final String _ORIG = "orig";
  private static final String _DECORATED = "decorated";

  /**
   * Reads back the two expressions that processExpression writes under the same keys. Each must
   * have been stored as an expression of the cast type, or the cast fails.
   */
  public VariableWrapper( ICfgReadProcessor reader ) {

    _originalVariable = (ISimpleLValue)reader.readExpression( _ORIG );
    _decorated = (ITyped)reader.readExpression( _DECORATED );

  }

  /**
   * A new wrapper decorates its own variable, so until setDecorated runs, toString prints just the
   * variable.
   */
  public VariableWrapper( ISimpleLValue decorated ) {

    _originalVariable = decorated;
    _decorated = decorated;
  }

  @Override
  public boolean mayRepresentNull() {

    return _decorated.mayRepresentNull();
  }

  @Override
  public void visitParentLValues( ILValueVisitor visitor ) {

    _decorated.visitParentLValues( visitor );
  }

  @Override
  public int getId() {

    // Id and type come from the decorated value, so a wrapper reports the identity of whatever it
    // currently holds.
    return _decorated.getId();
  }

  @Override
  public IModelGeneralType getType() {

    return _decorated.getType();
  }

  @Override
  public boolean equals( Object obj ) {

    if( obj == null ) {
      return false;
    }
    // Equality rests only on the decorated values: two wrappers over different variables that hold
    // equal values are equal. A wrapper never equals a non-wrapper, not even its own decorated
    // value. hashCode uses the same value, so the two stay consistent.
    if( VariableWrapper.class == obj.getClass() ) {
      return _decorated.equals( ((VariableWrapper)obj)._decorated );
    }
    return false;
  }

  @Override
  public int hashCode() {

    return _decorated.hashCode();
  }

  @Override
  public String toString() {

    if( _originalVariable.equals( _decorated ) ) {
      return _originalVariable.toString();
    }

    // When the value differs from the variable, both are printed. For example, a variable printing
    // as "x" that holds something printing as "y" gives "x(value = y)".
    final StringBuilder buffer = new StringBuilder( _originalVariable.toString() );
    buffer.append( '(' );
    buffer.append( "value = " );
    buffer.append( _decorated );
    buffer.append( ')' );
    return buffer.toString();
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {

    // Visitors are handed the decorated value, not the wrapper. Because of this, passing a wrapper
    // to unwrap visits and returns whatever it holds.
    _decorated.accept( visitor );
  }

  public ISimpleLValue getOriginalVariable() {

    return _originalVariable;
  }

  /**
   * A constant is replaced by its named form. A wrapper is accepted only when its chain of
   * decorated wrappers does not lead back to this one; a cycle would make delegating calls such as
   * getId recurse without end. Any other value leaves the decoration unchanged.
   */
  public void setDecorated( ITyped decorated ) {

    if( decorated instanceof Constant ) {
      _decorated = ((Constant)decorated).getNamed();
    }
    else if( decorated instanceof VariableWrapper ) {
      if( isReachable( (VariableWrapper)decorated, this ) == false ) {
        _decorated = decorated;
      }
    }
  }

  public static IExpression unwrapDefiningExpression( IExpression originalExpression ) {

    // Uses a one-element array so the anonymous visitor can hand its result out. A method call
    // throws IllegalStateException, and a value provider is returned as it is.
    final IExpression[] result = new IExpression[1];
    originalExpression.accept( new AbstractExpressionVisitor() {

      @Override
      public void visitIValueProvider( IValueProvider valueProvider ) {

        result[0] = valueProvider;
      }

      @Override
      public void visitIMethodCall( IMethodCall methodCall ) {

        throw new IllegalStateException();
      }

      @Override
      public void visitISimpleExpression( ISimpleExpression simpleExpression ) {

        result[0] = unwrap( simpleExpression );
      }

      @Override
      public void visitOperatorExpression( OperatorExpression expression ) {

        // Unwrapped operands are written back into the array returned by getValues, and the
        // operator expression itself is returned.
        final ISimpleExpression[] values = expression.getValues();
        for( int i = 0; i < values.length; i++ ) {
          values[i] = unwrap( values[i] );
        }

        result[0] = expression;
      }
    } );

    return result[0];
  }

  public static ISimpleExpression unwrap( ISimpleExpression originalExpression ) {

    // null passes through, so optional parts such as a missing index need no check by callers.
    if( originalExpression == null ) {
      return null;
    }

    final ISimpleExpression[] result = new ISimpleExpression[1];
    originalExpression.accept( new AbstractExpressionVisitor() {

      // Operators, method calls and value providers are not simple expressions here, so reaching
      // one throws IllegalStateException.
      @Override
      public void visitOperatorExpression( OperatorExpression operatorExpression ) {

        throw new IllegalStateException();
      }

      @Override
      public void visit( ArrayElementAccess arrayElementAccess ) {

        // Rewrites the access in place: the array base goes through unwrapLValue to get back its
        // variable, and the index is unwrapped to its value. The same access object is returned.
        arrayElementAccess.setArray( unwrapLValue( arrayElementAccess.getArray() ) );
        arrayElementAccess.setIndex( (ITyped)unwrap( arrayElementAccess.getIndex() ) );

        result[0] = arrayElementAccess;
      }

      @Override
      public void visit( PointerDeref pointerDeref ) {

        pointerDeref.setPointer( unwrapLValue( pointerDeref.getPointer() ) );
        result[0] = pointerDeref;
      }

      @Override
      public void visit( FieldAccess fieldAccess ) {

        fieldAccess.setParent( unwrapLValue( fieldAccess.getParent() ) );
        result[0] = fieldAccess;
      }

      @Override
      public void visitISimpleExpression( ISimpleExpression simpleExpression ) {

        // Any other simple expression, including the value a visited wrapper holds, is returned
        // unchanged.
        result[0] = simpleExpression;
      }

      @Override
      public void visitIMethodCall( IMethodCall methodCall ) {

        throw new IllegalStateException();
      }

      @Override
      public void visitIValueProvider( IValueProvider valueProvider ) {

        throw new IllegalStateException();
      }
    } );

    return result[0];
  }

  public static ISimpleExpression[] unwrapAll( final ISimpleExpression[] expressions ) {

    // An empty input gets the shared empty array rather than a new one. Otherwise a fresh array is
    // filled, though unwrap may still change the elements in place.
    if( expressions.length == 0 ) {
      return USimpleExpression.EMPTY;
    }

    final ISimpleExpression[] result = new ISimpleExpression[expressions.length];
    for( int i = 0; i < expressions.length; i++ ) {
      result[i] = unwrap( expressions[i] );
    }

    return result;
  }

  public static boolean canBeReplaced( IModelGeneralType type ) {

    // True only for primitive or pointer types that are const and not volatile. For example, a
    // const int is true, a const volatile int is false, and a const type that is neither primitive
    // nor pointer is false.
    return type.isPrimitive() || type.isPointer()
           ? UModelGeneralType.isConst( type ) && UModelGeneralType.isVolatile( type ) == false
           : false;
  }

  public static ILValue unwrapLValue( ILValue lvalue ) {

    // In an lvalue position a wrapper is swapped for its variable, not its value, so the base of
    // an access still names storage. The variable is then unwrapped like any simple expression.
    if( lvalue instanceof VariableWrapper ) {
      lvalue = ((VariableWrapper)lvalue)._originalVariable;
    }

    return (ILValue)unwrap( lvalue );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {

    // Writes the variable before the value, under the same keys the reader constructor reads.
    writer.processExpr( _originalVariable, _ORIG );
    writer.processExpr( _decorated, _DECORATED );
  }

  /**
   * Walks the chain of decorated wrappers starting at source and reports whether target appears in
   * it. Matches use equals, which compares decorated values. The chain cannot loop, because
   * setDecorated refuses any link that would close one.
   */
  private static boolean isReachable( VariableWrapper source, VariableWrapper target ) {

    if( source.equals( target ) ) {
      return true;
    }

    while( source._decorated instanceof VariableWrapper ) {
      source = (VariableWrapper)source._decorated;
      if( source.equals( target ) ) {
        return true;
      }
    }

    return false;
  }
}
