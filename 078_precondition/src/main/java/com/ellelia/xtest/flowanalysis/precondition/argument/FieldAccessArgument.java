/*
 * Represents reading a field through a parent variable argument, such as a.f, where the parent may
 * itself be a field access, a dereference or another variable. The field's type gives the
 * argument's type, and the field name alone gives the name and signature. getNameWithParent builds
 * the qualified form and uses an arrow when the parent is a pointer dereference. Equality and
 * hashing use the parent and the accessed field, not the whole field access object.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.ParentableVariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.IArgumentVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Argument for accessing a field of a variable: parent.field<br>
 * <br>
 * For example: a.f<br>
 * a - parent<br>
 * f - fieldAccess
 * 
 */
public class FieldAccessArgument extends ParentableVariableArgument {

  private VariableArgument _parent;
  private FieldAccess _fieldAccess;

  /**
   * Creates FieldAccessArgument
   * 
   * @param parent Argument for the object containing the accessed field.
   * @param fieldAccess A field declared for parent that is used.
   */
  public FieldAccessArgument(VariableArgument parent, FieldAccess fieldAccess) {
    _parent = parent;
    _fieldAccess = fieldAccess;
  }

  /**
   * @return FieldAccess
   */
  public FieldAccess getFieldAccess() {
    return _fieldAccess;
  }

  /**
   * @return parent
   */
  @Override
  public VariableArgument getParent() {
    return _parent;
  }

  public void setParent(VariableArgument parent) {
    _parent = parent;
  }

  @Override
  public VariableArgument createCloneObject(IdentityHashMap clones)
                                                                    throws CloneNotSupportedException {
    // The parent is deep-cloned through the shared clones map, while the field access object is
    // shared with the copy.
    return new FieldAccessArgument(UDeepCloning.getClone(clones, _parent),
                                   _fieldAccess);
  }

  /**
   * Returns the type of field variable.
   * 
   * @return type (e.g. int for int a)
   */
  @Override
  public IModelGeneralType getType() {
    return _fieldAccess.getType();
  }

  @Override
  public String getKind() {
    return "FieldAccess";
  }

  @Override
  public String getVariableDescriptionType() {
    return getThisArgumentDescriptionType();
  }

  @Override
  public String getSignature() {
    // Only the field name, without the parent; the qualified form comes from getNameWithParent.
    return _fieldAccess.getField().getName();
  }

  @Override
  public String getName() {
    return _fieldAccess.getField().getName();
  }

  @Override
  public String getNameWithParent() {

    // For a parent that dereferences a pointer p, the dereference node itself is skipped and the
    // text becomes p->f instead of a dotted form.
    if (_parent instanceof PointerDerefArgument) {
      StringBuilder presentation = new StringBuilder();
      String sPointerParentName =
        UArgument.getNameWithParent(((PointerDerefArgument)_parent).getParent());

      presentation.append(sPointerParentName);
      presentation.append("->");
      presentation.append(_fieldAccess.getField().getName());

      return presentation.toString();
    }
    return super.getNameWithParent();

  }

  @Override
  public boolean isCorrect() {
    // Correctness depends only on the parent chain.
    return _parent.isCorrect();
  }

  @Override
  public boolean contains(ILValue value) {
    // True when the value is this field access itself or appears anywhere under the parent.
    return value.equals(_fieldAccess) || _parent.contains(value);
  }

  @Override
  public void accept(IArgumentVisitor visitor) {
    visitor.visitFieldAccessArgument(this);
  }

  @Override
  public int hashCode() {
    // Uses the field rather than the field access, matching equals, so two accesses of the same
    // field through equal parents compare and hash alike.
    return Objects.hash(_parent, _fieldAccess.getField());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof FieldAccessArgument)) {
      return false;
    }

    FieldAccessArgument other = (FieldAccessArgument)obj;
    return other._parent.equals(_parent)
           && other._fieldAccess.getField().equals(_fieldAccess.getField());
  }
}
