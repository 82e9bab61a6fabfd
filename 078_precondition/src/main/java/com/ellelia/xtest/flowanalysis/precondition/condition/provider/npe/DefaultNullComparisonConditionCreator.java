/*
 * Decides which values in an expression would throw a NullPointerException if null, for a model
 * with primitive types and method calls. The collector gathers call receivers (except for
 * constructors), arrays whose length or elements are read, and objects whose fields are read. It
 * recurses only into call parameters and operator operands. Each candidate must pass isNullable,
 * which rejects primitive types, values the shared PreconditionRuleState reports as null-safe, and
 * values that are themselves a global variable or a this reference.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider.npe;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.ArrayLengthAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.AbstractExpressionVisitor;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.List;

public class DefaultNullComparisonConditionCreator extends BaseNullComparisonConditionCreator {

  /**
   * Consulted through isNullSafe, so values it reports as null-safe produce no condition.
   */
  private PreconditionRuleState _state;

  public DefaultNullComparisonConditionCreator(Argument nullReferenceArgument, IPreconditionSettings settings,
      PreconditionRuleState state) {
    super(nullReferenceArgument, settings);
    _state = state;
  }


  @Override
  public List<ILValue> collectValuesCanCauseNullPointerException(IExpression expression) {
    // A fresh collector per call keeps each returned list limited to this expression.
    NullSensitiveVariableCollector collector = new NullSensitiveVariableCollector(this);
    expression.accept(collector);
    return collector._nullSensitiveVariables;
  }

  @Override
  public boolean isNullable(ILValue value) {
    IModelGeneralType type = value.getType();
    // Primitive values cannot be null, and the short-circuit means the state is asked only about
    // reference types.
    if (!type.isPrimitive() &&
        !_state.isNullSafe(value)) {
      // The visitor is applied to the value itself, so only its own node kind can clear the flag.
      NullSensitiveVisitor nullSensitiveVisitor = new NullSensitiveVisitor();
      value.accept(nullSensitiveVisitor);
      return nullSensitiveVisitor.isNullSensitive();
    }
    return false;
  }

  private static class NullSensitiveVariableCollector extends AbstractExpressionVisitor {

    private final BaseNullComparisonConditionCreator _creator;

    private List<ILValue> _nullSensitiveVariables = new ArrayList<>();

    private NullSensitiveVariableCollector(BaseNullComparisonConditionCreator creator) {
      _creator = creator;
    }

    private void addIfIsNullSensitive(ILValue value) {
      if (_creator.isNullable(value)) {
        _nullSensitiveVariables.add(value);
      }
    }

    @Override
    public void visitIMethodCall(IMethodCall methodCall) {
      ITyped targetObject = methodCall.getTargetObject();
      IModelMethod modelMethod = methodCall.getTargetMethod();
      // For s.trim(), s is a candidate; the receiver of a constructor call is never checked.
      if (targetObject instanceof ILValue && !modelMethod.isConstructor()) {
        addIfIsNullSensitive((ILValue)targetObject);
      }
      // Parameters are visited rather than added, so passing x alone adds nothing, while passing
      // x.f adds x.
      for (ISimpleExpression parameter : methodCall.getParameters()) {
        parameter.accept(this);
      }
    }

    public void visitOperatorExpression(OperatorExpression expression) {
      for (ISimpleExpression value : expression.getValues()) {
        value.accept(this);
      }
    }

    @Override
    public void visit(ArrayLengthAccess arrayLengthAccess) {
      // For arr.length, arr is the candidate.
      addIfIsNullSensitive(arrayLengthAccess.getArray());
    }

    @Override
    public void visit(FieldAccess fieldAccess) {
      // The parent is added but not visited, so for a.b.c only a.b is checked, not a.
      addIfIsNullSensitive(fieldAccess.getParent());
    }

    @Override
    public void visit(ArrayElementAccess arrayElementAccess) {
      // The index is not visited, so a[b.c] adds a but not b.
      addIfIsNullSensitive(arrayElementAccess.getArray());
    }
  }

  private static class NullSensitiveVisitor extends AbstractExpressionVisitor {

    /**
     * Only the two overrides below clear this flag; a value of any other kind, such as a field
     * access, stays nullable.
     */
    private boolean _bNullSensitive = true;

    public boolean isNullSensitive() {
      return _bNullSensitive;
    }

    @Override
    public void visit(GlobalVariable globalVariable) {
      // A global variable never yields a non-null condition.
      _bNullSensitive = false;
    }

    @Override
    public void visit(ThisReference thisReference) {
      _bNullSensitive = false;
    }
  }
}
