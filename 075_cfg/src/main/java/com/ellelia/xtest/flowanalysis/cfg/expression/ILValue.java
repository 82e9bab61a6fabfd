package com.ellelia.xtest.flowanalysis.cfg.expression;

import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.language.api.IModelField;

/**
 * Interface for all possible L values. L values <b>CAN</b> be null references.
 * <p />
 * The L values are:
 * <ul>
 * <li>field access: <code>fieldAccessValue.field</code> or <code>fieldAccessValue[i].field[value]</code>
 * </li>
 * <li>array element access: <code>arrayAccessValue[i]</code></li>
 * <li>pointer dereference: <code>*pointerAccessValue</code></li>
 * </ul>
 */
public interface ILValue extends ITyped {

   /**
    * Empty array as constant.
    */
   public static final ILValue[] EMPTY = new ILValue[ 0 ];

   /**
    * Creates new pointer dereference (<code>*this</code>).
    * 
    * @return pointer dereference object
    */
   public PointerDeref getPointerDeref();

   /**
    * Creates new field access (<code>this.field</code>).
    * <p>
    * Tries to find existing field access in the structure.
    * 
    * @param field field in this L value type
    * @return field access object
    */
   public FieldAccess getFieldAccess( IModelField field );

   /**
    * Creates new array access (<code>this[index]</code>).
    * <p>
    * Tries to find existing array access in the structure.
    * 
    * @param index index value
    * @return array access object
    */
   public ArrayElementAccess getArrayElementAccess( ITyped index );

}
