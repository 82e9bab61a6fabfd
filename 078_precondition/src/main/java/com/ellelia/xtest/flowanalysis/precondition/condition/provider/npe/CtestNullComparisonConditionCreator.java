/*
 * Finds the values in pointer-based model expressions that would fault if null, and decides which
 * of them can be null. collectValuesCanCauseNullPointerException walks an expression with
 * NullSensitiveVariableCollector, which gathers indexed arrays and dereferenced pointers and
 * filters each one through isNullable. isNullable accepts pointers and array-typed parameters,
 * then runs NullSensitiveVisitor to exclude values reached through this or through array-typed
 * fields. The base class turns each collected value into a "!= null" condition.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider.npe;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;

public class CtestNullComparisonConditionCreator extends BaseNullComparisonConditionCreator {


  public CtestNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings) {
    super(nullReferenceArgument, settings);
  }

  @Override
  public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression) {
    // A new collector is made for each call, so values from earlier expressions never appear in
    // the returned list.
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector(this);
    expression.accept(collector);
    return collector._nullSensitiveVariables;
  }

  @Override
  public boolean isNullable(ILValue value) {
    IModelGeneralType type = value.getType();
    // Pointers always qualify, but arrays qualify only as parameters, so an element access on a
    // local array yields no condition.
    if (type.isPointer() ||
        (type.isArray() && value instanceof Parameter)) {
      NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
      value.accept(nullSensitiveVisitor);
      return nullSensitiveVisitor.isNullSensitive();
    }

    return false;
  }

  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor {

    private final BaseNullComparisonConditionCreator _creator;
    private final List<ILValue> _nullSensitiveVariables = new ArrayList<>();

    private NullSensitiveVariableCollector(BaseNullComparisonConditionCreator creator) {
      _creator = creator;
    }

    /**
     * The filter is delegated to the creator, so it is the same isNullable test the base class
     * applies to call parameters.
     */
    private void addIfIsNullSensitive(ILValue value) {
      if (_creator.isNullable(value)) {
        _nullSensitiveVariables.add(value);
      }
    }

    public void visit(FieldAccess fieldAccess) {
      // The field access itself is not checked, only its parent.
      fieldAccess.getParent().accept(this);
    }

    /**
     * Each operand is visited in turn, so for *p + a[i] both p and a are candidates, a only if it
     * is an array parameter.
     */
    public void visitOperatorExpression(OperatorExpression expression) {
      for (ISimpleExpression value : expression.getValues()) {
        value.accept(this);
      }
    }

    @Override
    public void visit(ArrayElementAccess arrayElementAccess) {
      // Only the array is checked; the index expression is not visited.
      addIfIsNullSensitive(arrayElementAccess.getArray());
    }

    @Override
    public void visit(PointerDeref pointerDeref) {
      // The pointer's own base is visited first, so pointers it is reached through are collected too.
      pointerDeref.getPointer().accept(this);
      // For **pp, the inner visit adds pp and this line adds *pp, each only if isNullable accepts
      // it.
      addIfIsNullSensitive(pointerDeref.getPointer());
    }
  }

  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {

    /**
     * Starts true and is cleared only for a this reference or an array-typed field, so a plain
     * pointer parameter stays nullable.
     */
    private boolean _bNullSensitive = true;

    public boolean isNullSensitive() {
      return _bNullSensitive;
    }

    public void visit(FieldAccess fieldAccess) {
      IModelGeneralType type = fieldAccess.getType();
      if (type.isArray()) {
        // ignore for now
        _bNullSensitive = false;
      }
    }

    public void visit(ThisReference thisReference) {
      // ignore for now
      _bNullSensitive = false;
    }

    // Follows the dereferenced pointer
    @Override
    public void visit(PointerDeref pointerDeref) {
      // Following the pointer means a dereference of this, or of an array-typed field, is excluded
      // just like its base.
      pointerDeref.getPointer().accept(this);
    }
  }
}
