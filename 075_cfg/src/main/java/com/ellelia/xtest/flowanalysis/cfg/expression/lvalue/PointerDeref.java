/*
 * Models dereferencing an lvalue. Shared instances come from the pointer's own cache through
 * getPointerDeref, which both get and readResolve use. The type is worked out from the pointer's
 * type, and equality depends only on the pointer expression.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Dereference operator '*', contained type is <code>LValue</code> because pointers of lvalues can
 * be dereferenced, for example: CallInstruction &address<br>
 * *&address
 */
public class PointerDeref extends LValue {
  private static final long serialVersionUID = 1L;

  private ILValue _pointer;

  public PointerDeref(ICfgReadProcessor reader) {
    _pointer = (ILValue) reader.readExpression(_PTR);
  }

  public PointerDeref(ILValue pointer) {
    _pointer = pointer;
  }

  /**
   * Delegates to the pointer's cache, so repeated calls for one pointer return the same instance,
   * while the public constructor makes a fresh one.
   */
  public static PointerDeref get(ILValue pointer) {
    return pointer.getPointerDeref();
  }

  @Override
  public String toString() {
    return '*' + _pointer.toString();
  }

  @Override
  public int getId() {
    // Offsets the type-name hash from LValue by 31; the dereference of p and p itself still share
    // a base when their types share a name.
    return super.getId() + 31;
  }

  /**
   * Obtains inner pointer expression.
   */
  public final ILValue getPointer() {
    return _pointer;
  }

  /**
   * Sets inner pointer expression.
   */
  public final void setPointer(ILValue pointer) {
    _pointer = pointer;
  }

  @Override
  public IModelGeneralType getType() {
    IModelGeneralType ptrType = _pointer.getType();
    if (UModelGeneralType.isPointerOrByRef(ptrType)) {
      return ptrType.getElementType();
    } else { // it is an array
      // A non-pointer, non-by-ref operand is taken as an array, so dereferencing an int array
      // yields its int element type.
      return UModelGeneralType.getArrayElementType(ptrType);
    }
  }

  @Override
  public void visitParentLValues(ILValueVisitor visitor) {
    // visitAllLValues has already visited this node, so only the pointer chain remains.
    getPointer().visitAllLValues(visitor);
  }

  @Override
  public int hashCode() {
    return 37 + _pointer.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null || !getClass().equals(obj.getClass())) {
      return false;
    } else {
      return _pointer.equals(((PointerDeref) obj)._pointer);
    }
  }

  protected Object readResolve() {
    // Replaces the deserialized copy with the instance cached on the pointer, keeping instances
    // shared.
    return _pointer.getPointerDeref();
  }

  private static final String _PTR = "ptr";

  @Override
  public void processExpression(ICfgProcessor writer) {
    writer.processExpr(_pointer, _PTR);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
