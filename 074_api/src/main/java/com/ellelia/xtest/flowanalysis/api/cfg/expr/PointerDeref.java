package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

/**
 * Dereferencing of a pointer with no runtime checks.
 * This represents the C/C++ {@code *} operator.
 *
 */
public class PointerDeref extends LValue {

  private ILValue _pointer;

  private static final String _PTR = "ptr";

  /**
   * Constructor used for deserialization.
   * 
   * @param reader Reader to obtain serialized values
   */
  public PointerDeref(final ICfgReadProcessor reader) {
    _pointer = (ILValue) reader.readExpression(_PTR);
  }

  /**
   * Initializes new instance of {@code *expr} expression.
   * 
   * @param pointer The pointer expression.
   */
  public PointerDeref(final ILValue pointer) {
    _pointer = pointer;
  }

  /**
   * Gets the {@code *expr} expression provided by the given pointer.
   * 
   * @param pointer The pointer expression.
   * @return The dereference expression of the pointer.
   */
  public static PointerDeref get(final ILValue pointer) {
    // The dereference instance is owned and cached by the pointer, so repeated calls for one
    // pointer give back the same object.
    return pointer.getPointerDeref();
  }

  @Override
  public String toString() {
    return '*' + _pointer.toString();
  }

  /**
   * Calculates ID based on the inherited ID and a fixed offset.
   *
   * @see com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression#getId()
   */
  @Override
  public int getId() {
    // The offset is added to the inherited id, so a dereference and a plain lvalue with the same
    // base id hash differently.
    return super.getId() + 31;
  }

  /**
   * Gets pointer expression.
   * 
   * @return The pointer expression.
   */
  public final ILValue getPointer() {
    return _pointer;
  }

  /**
   * Sets pointer expression.
   * 
   * @param pointer The new pointer expression.
   */
  public final void setPointer(final ILValue pointer) {
    _pointer = pointer;
  }

  /**
   * Gets Type of the value stored in dereferenced expression.
   * 
   * @return The {@link IModelGeneralType} object.
   */
  @Override
  public IModelGeneralType getType() {
    final IModelGeneralType type = _pointer.getType();
    // A pointer or by-reference type yields its element type. Any other type is treated as an
    // array and yields the array element type.
    if (UModelGeneralType.isPointerOrByRef(type)) {
      return type.getElementType();
    }

    return UModelGeneralType.getArrayElementType(type);
  }

  /**
   * Visit pointer expression contained by this expression.
   */
  @Override
  public void visitParentLValues(final ILValueVisitor visitor) {
    getPointer().visitAllLValues(visitor);
  }

  @Override
  public int hashCode() {
    return 37 + _pointer.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj != null && getClass().equals(obj.getClass())) {
      // Equality is structural and follows the pointer. Two dereferences of equal pointers are
      // equal, and hashCode is built from the same field.
      return _pointer.equals(((PointerDeref) obj)._pointer);
    }

    return false;
  }

  protected Object readResolve() {
    // Replaces a deserialized copy with the instance cached on the pointer, so the
    // one-dereference-per-pointer rule survives serialization.
    return _pointer.getPointerDeref();
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    writer.processExpr(_pointer, _PTR);
  }

  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private static final long serialVersionUID = 1L;
}
