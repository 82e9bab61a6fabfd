/*
 * Flags a null check on a reference that is already dereferenced on a path from that check.
 * Suspicious points are assignments that compare a reference with a null-capable value by an
 * equality operator or cast a pointer to boolean, plus calls picked by an optional null-check
 * method matcher. The matcher stores the checked value in _valueToCheck, which the visiting state
 * later reads for the message. Each point gets a NullCheckVisitingState; the detector marks its
 * code state visited when it meets a dereference of the compared value, and checkUnreachableCode
 * reports unless a known null in the tracked region made the state unknown.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.rules.util.INullReferenceHelper;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public abstract class DereferencingBeforeNullCheckRuleEnforcer extends UnreachableCodeRuleEnforcer {
  /**
   * The point matcher writes this and the visiting state's message arguments read it. It is reset
   * to null on every acceptElement call, so it holds the value of the most recently matched
   * element.
   */
  private ILValue _valueToCheck = null;
  private final INullReferenceHelper _nullMatcher;
  /**
   * Optional; when null (three-argument constructor) method calls are never suspicious points.
   */
  private final AbstractMethodMatcher _nullMethodCheckMatcher;

  protected DereferencingBeforeNullCheckRuleEnforcer(final Parameters parameters, final ParameterizableMap params,
                                                     final INullReferenceHelper nullMatcher) {
    this(parameters, params, nullMatcher, null);
  }

  protected DereferencingBeforeNullCheckRuleEnforcer(final Parameters parameters, final ParameterizableMap params,
                                                     final INullReferenceHelper nullMatcher, final AbstractMethodMatcher nullMethodCheckMatcher) {
    super(parameters, params);
    _nullMatcher = nullMatcher;
    _nullMethodCheckMatcher = nullMethodCheckMatcher;
  }

  @Override
  protected ViolationDetector createViolationDetectorInternal(final RuleState ruleState) {
    return new NullCheckReachabilityDetector(ruleState);
  }

  @Override
  protected VisitingState createVisitingState(final IPathElement cfe) {
    if (cfe instanceof ISimpleAssignment) {
      return new NullCheckVisitingState((ISimpleAssignment) cfe);
    } else if (cfe instanceof MethodEntering) {
      return new NullCheckVisitingState((MethodEntering) cfe);
    }
    throw new IllegalStateException("Not supported element type passed to createVisitingState method, type name: " +
                                    cfe.getClass().getName()); //$NON-NLS-1$
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher(final RuleState state) {
    return new NullCheckPointMatcher(state);
  }

  /**
   * Bit mask of the not-equal and cast ids; isAnyOf tests an operator against it, so _usedOperator
   * is true for `p != null` and boolean casts and false for `p == null`.
   */
  final private static long _NOT_EQUAL_CAST = UOperator.NOT_EQUAL | Operator.CAST._id;

  protected final class NullCheckVisitingState extends VisitingState {
    private final IControlFlowElement _definition;
    private final boolean _usedOperator;
    private final ILValue _definedVariable;

    public NullCheckVisitingState(final ISimpleAssignment definition) {
      // Precondition: the defining expression is an OperatorExpression, which holds for elements
      // lookForBinaryExpression accepts (binary equality or cast); other assignments would fail
      // this cast.
      final OperatorExpression opExpr = (OperatorExpression) definition.getDefiningExpression();
      final Operator operator = opExpr.getOperator();
      _usedOperator = UOperator.isAnyOf(operator, _NOT_EQUAL_CAST);
      _definedVariable = definition.getDefinedVariable();
      _definition = definition;
    }

    public NullCheckVisitingState(final MethodEntering methodEntering) {
      // A null-check method call has no operator, so it is treated like `!=`: its path is the one
      // where the call's defined variable holds the logical true constant.
      _definition = methodEntering.getCfgElement();
      final IMethodCall methodCall = methodEntering.getMethodCall();
      _definedVariable = methodCall.getDefinedVariable();
      _usedOperator = true;
    }

    @Override
    public void checkUnreachableCode() {
      if (isUnknown()) {
        return;
      }
      if (!getCodeState().visited()) {
        return;
      }
      createAndReportViolation();
    }

    private final CodeState _codeState = new CodeState() {
      @Override
      protected boolean isReachable(final ISimulationContext context) {
        // Reachable when the simulated check result equals the logical constant for _usedOperator:
        // for `p != null` or a boolean cast the variable must be true, for `p == null` false, both
        // meaning p is taken as non-null.
        final PrimitiveConstant expectedLhsValue = UConstant.getLogicalConstant(_definedVariable.getType(),
                                                                                _usedOperator);
        final Value value = USimulationStateReading.getValue(context.getSimulationState(), _definedVariable);
        return expectedLhsValue.equalValue(value);
      }
    };

    public CodeState getCodeState() {
      return _codeState;
    }

    @Override
    protected IControlFlowElement getStartingElement() {
      return _definition;
    }

    @Override
    protected String[] getErrorMessageArguments() {
      // Reads _valueToCheck from the outer enforcer, so it must run before the matcher examines
      // another element.
      return new String[]{getValueString(getViolationPaths()[0], _valueToCheck)};
    }

    @Override
    protected FlowPath[] getViolationPaths() {
      return getCodeState().getVisitingPaths();
    }
  }

  protected class NullCheckReachabilityDetector extends ReachabilityDetector {
    public NullCheckReachabilityDetector(final RuleState ruleState) {
      super(ruleState);
    }

    @Override
    public void regionValueKnown(final Region region, final Value value) {
      final BackwardRuleState ruleState = (BackwardRuleState) getState();
      if (!ruleState.getTrackedRegion().equals(region)) {
        return;
      }
      if ((value != null) && _nullMatcher.isNull(value)) {
        getVisitingState().setUnknown();
      }
    }

    @Override
    protected void processDereferenceOfNullComparisonArgument() {
      // Records the dereference by visiting the code state with the current rule state and stops
      // building this path.
      final NullCheckVisitingState nullCheckState = (NullCheckVisitingState) getVisitingState();
      nullCheckState.getCodeState().visit(getState());
      getViolationCheckResult().setPathBuildingInstruction(PathBuildingInstruction.FINISH);
    }
  }

  @Override
  public boolean canBeSuspiciousPointImpl(final IPathElement previousElement) {
    return true;
  }

  private final class NullCheckPointMatcher extends SuspiciousMatcher {
    private NullCheckPointMatcher(final RuleState state) {
      super(state);
    }

    @Override
    protected boolean acceptElement(final IPathElement element) {
      _valueToCheck = null;
      if (element instanceof ISimpleAssignment) {
        final ISimpleAssignment simpleAssignment = (ISimpleAssignment) element;
        // Assignments with no source location are never points.
        if (simpleAssignment.getSourceLocation() != null) {
          return lookForBinaryExpression(element);
        }
      }
      if ((_nullMethodCheckMatcher != null) && (element instanceof MethodEntering)) {
        return lookForNullMethodCheckCall((MethodEntering) element);
      }
      return false;
    }

    private boolean lookForNullMethodCheckCall(final MethodEntering element) {
      final IMethodCall methodCall = element.getMethodCall();
      // For a matched null-check method, the first two accessed values are tested the same way as
      // binary operands.
      if (_nullMethodCheckMatcher.match(methodCall.getTargetMethod())) {
        _valueToCheck = getValueToCheck(methodCall.getAccessedValues());
        return _valueToCheck != null;
      }
      return false;
    }

    private boolean lookForBinaryExpression(final IPathElement element) {
      IExpression definingExpression = ((ISimpleAssignment) element).getDefiningExpression();
      // Example: `(bool) p` with p a pointer lvalue sets _valueToCheck to p; a boolean cast of
      // anything else returns false at once, while casts to other types fall through and fail the
      // binary test.
      if (definingExpression instanceof CastOperatorExpression) {
        final CastOperatorExpression castExpression = (CastOperatorExpression) definingExpression;
        final ILanguageDialect langDialect = getSimulationContext().getLanguageDialect();
        if (castExpression.getTypeOperand().equals(langDialect.getPrimitiveBoolean())) {
          final ISimpleExpression castedExpression = castExpression.getValues()[0];
          if ((castedExpression instanceof ILValue) && ((ILValue) castedExpression).getType().isPointer()) {
            _valueToCheck = (ILValue) castedExpression;
            return true;
          }
          return false;
        }
      }

      if (!(definingExpression instanceof BinaryOperatorExpression)) {
        return false;
      }
      final BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression) definingExpression;
      final Operator operator = binaryOperatorExpression.getOperator();
      if (!UOperator.isEqualityOperator(operator)) {
        return false;
      }
      final ISimpleExpression[] aValues = binaryOperatorExpression.getValues();
      _valueToCheck = getValueToCheck(aValues);
      return _valueToCheck != null;
    }

    private ILValue getValueToCheck(final ISimpleExpression[] aValues) {
      // Exactly one operand must be null-capable and the other must be an lvalue: `[p, null]` and
      // `[null, p]` both give p, while `[p, q]` and `[null, null]` give null. Expects at least two
      // values.
      if (aValues[0].mayRepresentNull()) {
        if (!aValues[1].mayRepresentNull() && (aValues[1] instanceof ILValue)) {
          return (ILValue) aValues[1];
        }
      } else if (aValues[1].mayRepresentNull() && (aValues[0] instanceof ILValue)) {
        return (ILValue) aValues[0];
      }
      return null;
    }

    @Override
    protected ISimpleExpression getExpression(final IPathElement cfe) {
      return _valueToCheck;
    }
  }
}
