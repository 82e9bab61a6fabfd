package com.ellelia.xtest.flowanalysis.cfg.expression.lvalue;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.language.api.IModelField;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

/**
 * Represents access to field.
 * <p>
 * <code>
 * struct S {<br>
 * int i;<br>
 * };<br>
 * int main() {<br>
 * S s;<br>
 * return s.i;<br>
 * }
 * </code>
 */
public final class FieldAccess extends LValue {
  private static final long serialVersionUID = 1L;

  private ILValue _parent;
  private final IModelId<IModelField> _field;

  public FieldAccess(ICfgReadProcessor reader) {
    _parent = (ILValue) reader.readExpression(_PARENT);
    // The field is stored as a model identifier and looked up again on every use.
    _field = reader.readModel(_FIELD);
  }

  /**
   * Creates new instance of <code>FieldAccess</code>.
   * 
   * @param field variable accessed in this <code>FieldAccess</code>.
   * @param parent variable that owns accessed field of this <code>FieldAccess</code>.
   */
  FieldAccess(IModelField field, ILValue parent) {
    _parent = parent;
    // The field is held through a model identifier rather than directly.
    _field = ModelIdFactory.getModelIdentifier(field);
  }

  /**
   * Returns parent lvalue in this Access.
   */
  public ILValue getParent() {
    return _parent;
  }

  /**
   * Sets parent lvalue in this Access.
   */
  public void setParent(ILValue parent) {
    // Parent is mutable, but instances are cached per parent in that parent's children.
    _parent = parent;
  }

  @Override
  public void visitParentLValues(ILValueVisitor visitor) {
    getParent().visitAllLValues(visitor);
  }

  /**
   * Returns field of this <code>FieldAccess</code>.
   */
  public IModelField getField() {
    return _field.getModel();
  }

  @Override
  public String toString() {
    return _parent.toString() + '.' + _field.getModel().getName();
  }

  @Override
  public int getId() {
    // The field name is mixed into the type-based id so accesses of one type to different fields
    // differ.
    return super.getId() ^ _field.getModel().getName().hashCode();
  }

  @Override
  public IModelGeneralType getType() {
    return _field.getModel().getGeneralType();
  }

  public static FieldAccess getInstanceFieldAccess(IModelField field, ILValue parent) {
    // Goes through the parent's cache so each parent returns one shared instance per field.
    return parent.getFieldAccess(field);
  }


  protected Object readResolve() {
    // Deserialized copies are replaced with the instance cached by the parent.
    return _parent.getFieldAccess(_field.getModel());
  }

  private static final String _PARENT = "parent";

  private static final String _FIELD = "field";

  @Override
  public void processExpression(ICfgProcessor writer) {
    writer.processExpr(_parent, _PARENT);
    // The field is written as a model id under the same key the reader uses.
    writer.processModelId(_field, _FIELD);
  }

  @Override
  public void accept(IExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
