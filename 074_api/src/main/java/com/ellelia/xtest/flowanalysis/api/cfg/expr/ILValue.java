package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.language.api.IModelField;

/**
 * An ILValue is a location in memory that can be assigned to, unlike Expressions, which
 * evaluates to a value.
 *
 */
public interface ILValue extends ITyped {

  public static ILValue[] EMPTY = new ILValue[0];

  /**
   * Makes a dereference of the pointed-to object.
   */
  public PointerDeref getPointerDeref();

  /**
   * Make an access to the parent object's field. <code>field</code> should be defined
   * in the type of the parent object.
   */
  public FieldAccess getFieldAccess( IModelField field );

  /**
   * The index is any typed expression, not only a constant.
   */
  public ArrayElementAccess getArrayElementAccess( ITyped index );
}
