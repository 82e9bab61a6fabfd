/*
 * Checks division by zero in a backward analysis. A division matcher picks the divisor of each
 * suspicious division, and a zero detector judges whether a value can be zero. Both read the same
 * RuleState and pick the divisor through UDivisionByZero.matchSuspiciousDivision. A divisor
 * already known to be zero is reported at once by the matcher.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.ULanguage;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Base rule enforcer for zero backward analysis.
 */
public abstract class BackwardZeroRuleEnforcer extends ValueRestrictionRuleEnforcer {

  // **************************************************************************
  // API
  // **************************************************************************

  protected BackwardZeroRuleEnforcer(ParameterizableMap parameters) {
    super(parameters);
  }

  // **************************************************************************
  // Implementation
  // **************************************************************************

  @Override
  protected final SuspiciousPointMatcher createSuspiciousPointMatcher(RuleState state) {
    return new DivisionMatcher(state);
  }

  @Override
  protected final ViolationDetector createViolationDetector(RuleState state) {
    return new ZeroDetector(state);
  }

  private final class DivisionMatcher extends BackwardSimulationBasedRuleEnforcer.SuspiciousElementMatcher {

    public DivisionMatcher(SimulationBasedRuleEnforcer.RuleState ruleState) {
      super(ruleState);
    }

    @Override
    protected ISimpleExpression matchElement(IPathElement element) {
      ISimpleExpression divisor = UDivisionByZero.matchSuspiciousDivision(element);

      // A literal zero divisor is a violation without any simulation.
      boolean violation = UConstant.isZero(divisor);

      // For a variable divisor, the current simulated value is looked up. Only a numeric constant
      // equal to zero counts, so an unknown or symbolic value leaves violation false.
      if (!violation && divisor instanceof ILValue) {
        Value divisorValue = USimulationState.getValue(getSimulationContext(), divisor);
        if (divisorValue instanceof NumericConstant) {
          violation = UConstant.isZero((NumericConstant)divisorValue);
        }
      }

      if (violation) {
        // The report uses the second of the descriptor's error message patterns. The divisor is
        // returned below in either case.
        violate(BackwardZeroRuleEnforcer.this, BackwardZeroRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1]);
      }
      return divisor;
    }
  }

  private final class ZeroDetector extends ValueKnownDetector {

    public ZeroDetector(RuleState ruleState) {
      super(ruleState);
    }

    @Override
    protected RestrictedValueDetector getRestrictedValueDetector() {
      return new RestrictedValueDetector() {

        @Override
        public boolean leadsToViolation(Region region, Value value) {
          // With no value nothing is known, so no violation is claimed.
          if (value == null) {
            return false;
          }

          if (UConstant.isZero(value)) {
            return true;
          }

          if (!isAggressiveMode()) { // detect only zero value in safe mode
            return false;
          }

          RuleState state = getState();
          // In aggressive mode, an int zero is built in the dialect of the method that holds the
          // path's first element. The simulation's inequalities graph then compares the value with
          // that zero.
          IControlFlowElement cfe = state.getPath().getFirstPathElement().getCfgElement();
          IModelGeneralType intType = ULanguage.getInt(cfe.getCfg().getMethod().getLanguageDialect());
          NumericConstant zero = UConstant.getZero(intType);
          InequalityOperator ineqOp = state.getSimulationState().getInequalitiesGraph().compare(value, zero);

          // Only a non-strict bound is reported, because such a value may still equal zero. For
          // example, x >= 0 gives GREATER_THAN_OR_EQUAL and is flagged, while any other result is
          // not.
          return ineqOp == InequalityOperator.GREATER_THAN_OR_EQUAL
              || ineqOp == InequalityOperator.LESS_THAN_OR_EQUAL;
        }

        @Override
        protected boolean leadsToViolation(Constant value) {
          // This detector decides in the Region/Value overload above, so any call to the
          // constant-only overload fails.
          throw new UnsupportedOperationException();
        }

        @Override
        protected ITyped getCausedValue(IPathElement element) {
          // The caused value is the divisor of the suspicious division at the element, the same
          // one the matcher picks.
          return (ITyped)UDivisionByZero.matchSuspiciousDivision(element);
        }
      };
    }
  }
}
