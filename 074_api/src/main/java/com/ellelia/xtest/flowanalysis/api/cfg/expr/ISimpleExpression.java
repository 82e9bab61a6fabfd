package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;

import java.io.Serializable;

/**
 * Expressions which are not L values or expressions <code>x++</code>, <code>& x</code>.
 * <p>
 * Examples of simple expressions are:
 * <ul>
 * <li>constants: <code>a = 2</code></li>
 * <li>simple variables: <code>a = b</code></li>
 * <li>simple values for given method: <code>a = callTo_f()</code></li>
 * <li>field access: <code>a = list.next</code></li>
 * <li>operators: <code>a = b + c</code></li>
 * <li>array index: <code>a = list[i]</code></li>
 * <li>pointer dereference: <code>a = *b</code></li>
 * <li>etc.</li>
 * </ul>
 * <p>
 * There are somewhat complex and special situations, however, this definition is
 * somewhat limited so it does not cause cycles in transformation to string expressions.<br>
 * For instance in Java you have a field: <code>this.this.this.field</code>,<br>
 * however, the field itself is not parameterized with the parent value, the values
 * are linked only via contained values.
 */
public interface ISimpleExpression extends IExpression, Serializable {

   /**
    * Visits parent L values of this expression.
    * 
    * @param visitor lvalue visitor
    */
   void visitParentLValues( ILValueVisitor visitor );

   /**
    * Visits all L values in the current expression. ALl of this L values' parents
    * shall also be visited.
    * 
    * @param visitor lvalue visitor
    * @see #visitParentLValues(ILValueVisitor)
    */
   void visitAllLValues( ILValueVisitor visitor );

   /**
    * Tells whether this expression may be the null reference.
    * 
    * @return {@code true} if this lvalue may be the null reference; {@code false} otherwise.
    */
   boolean mayRepresentNull();

}
