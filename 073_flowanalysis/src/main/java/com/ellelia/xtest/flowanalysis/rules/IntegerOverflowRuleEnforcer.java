/*
 * Reports integer overflow by comparing, for each simple assignment, the value its operation
 * should yield with the value the simulation stores in the target. preSimulation computes an
 * expected BigInteger for plus, minus, times and increment or decrement through
 * UIntegerWrongValue, or takes the constant source of a cast; postSimulation reads the simulated
 * target value and, if both are known and differ, builds a formatted violation. The expected value
 * sits in a detector field between the two calls, so preSimulation must precede postSimulation for
 * the same element. An imitator repeats the comparison on a given start path without reporting,
 * exposing only whether it would fire.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.IViolationDetectorImitator;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Rule enforcer for Integer Overflow rule.
 */
public class IntegerOverflowRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  public IntegerOverflowRuleEnforcer(ParameterizableMap parameters,
                                     IRuleDescriptor descriptor) {
    super(parameters, descriptor);
  }

  @Override
  protected ViolationDetector createViolationDetector(RuleState state) {
    return new IntegerOverflowViolationDetector(state);
  }

  @Override
  public IPresentationProvider getPresentationProvider(IViolation violation) {
    // The presentation uses the violation's own important points and comments, with null for the
    // other two arguments.
    return new PredefinedPresentationProvider(violation,violation.getImportantPoints(),null,null,violation.getComments());
  }

  /**
   * A fixed English locale keeps formatted numbers in messages independent of the platform default
   * locale.
   */
  private final static Locale _FMT_LOCALE = new Locale("en");

  /**
   * Replays a path with a forward detector to tell whether the same check would fire. Both fields
   * are reset in every preSimulation, so wouldReportViolation reflects only the last simulated
   * element.
   */
  private class IntegerOverflowViolationDetectorImitator implements IViolationDetectorImitator {
    private BigInteger _operationResult=null;
    private boolean _bWouldReportViolation=false;

    @Override
    public boolean wouldReportViolation() {
      return _bWouldReportViolation;
    }

    @Override
    public ViolationDetector createImitatingViolationDetector(FlowPath startPath) {
      return new ForwardViolationDetector(createRuleState(startPath)) {
        @Override
        public boolean preSimulation(IPathElement pathElement) {
          // Reset per element so a result from an earlier assignment is never compared with a
          // later variable.
          _bWouldReportViolation=false;
          _operationResult=null;
          if(!(pathElement instanceof ISimpleAssignment)) {
            return super.preSimulation(pathElement);
          }
          ISimpleAssignment sAssignment = (ISimpleAssignment)pathElement;
          IExpression dExpr=sAssignment.getDefiningExpression();
          if(dExpr instanceof BinaryOperatorExpression) {
            BinaryOperatorExpression bExpr=(BinaryOperatorExpression)dExpr;
            _operationResult=handleBinaryOperatorExpression(bExpr, getSimulationContext());
          } else if(dExpr instanceof UnaryOperatorExpression) {
            UnaryOperatorExpression uExpr=(UnaryOperatorExpression)dExpr;
            _operationResult=handleUnaryOperatorExpression(uExpr, getSimulationContext());
          } else if(dExpr instanceof CastOperatorExpression) {
            CastOperatorExpression cExpr=(CastOperatorExpression)dExpr;
            _operationResult=handleCastOperatorExpression(cExpr, getSimulationContext(), isAggressiveMode());
          }
          return super.preSimulation(pathElement);
        }

        @Override
        public void postSimulation(IPathElement pathElement) {
          super.postSimulation(pathElement);
          if(pathElement instanceof ISimpleAssignment) {
            ISimpleAssignment sAssignment = (ISimpleAssignment)pathElement;
            ILValue variable=sAssignment.getDefinedVariable();
            if(_operationResult!=null) {
              BigInteger variableValue=USimulationState.getConstantValueIfIntegral(variable, getSimulationContext());
              // Same test as the reporting detector: both values known and unequal.
              if(variableValue!=null && !_operationResult.equals(variableValue)) {
                _bWouldReportViolation = true;
              }
            }
          }
        }
      };
    }
  }

  /**
   * Other binary operators give null, which means no check. Operands are resolved to constants
   * from the simulation context, and getValue receives them even when either is null.
   */
  private static BigInteger handleBinaryOperatorExpression(BinaryOperatorExpression expression, ISimulationContext context) {
    BinaryOperator bOp = expression.getBinaryOperator();
    if(!UOperator.isAnyOf(bOp, UOperator.PLUS_MINUS | UOperator.TIMES)) {
      return null;
    }
    ISimpleExpression val1 = expression.getValues()[0];
    ISimpleExpression val2 = expression.getValues()[1];
    BigInteger realval1 = USimulationState.getConstantValueIfIntegral(val1, context);
    BigInteger realval2 = USimulationState.getConstantValueIfIntegral(val2, context);
    //calculating potential result of this operation
    return UIntegerWrongValue.getValue(realval1, realval2, bOp);
  }

  private static BigInteger handleUnaryOperatorExpression(UnaryOperatorExpression expression, ISimulationContext context) {
    UnaryOperator uOp = expression.getUnaryOperator();
    // Only ++ and -- are checked; every other unary operator gives null.
    if(uOp!=UnaryOperator.INCREMENT && uOp!=UnaryOperator.DECREMENT) {
      return null;
    }
    ISimpleExpression val1 = expression.getValues()[0];
    BigInteger realval1 = USimulationState.getConstantValueIfIntegral(val1, context);
    //calculating potential result of this operation
    return UIntegerWrongValue.getValue(realval1, uOp);
  }

  /**
   * The constant source value is the expected result, so any change of value by the cast counts as
   * overflow. Outside aggressive mode, with source size 4 and target size 1, 300 stays expected
   * and a differing simulated target is reported; -1, or any value cast to an equal or larger
   * size, gives null. In aggressive mode every known constant is returned.
   */
  private static BigInteger handleCastOperatorExpression(CastOperatorExpression expression, ISimulationContext context, boolean isAggressiveMode) {
    ISimpleExpression valExpression=expression.getValues()[0];
    if(!(valExpression instanceof ILValue)) {
      return null;
    }
    IModelGeneralType realSrcType = ((ILValue)valExpression).getType();
    IModelGeneralType assignType = expression.getTypeOperand();
    // Without both types the sizes cannot be compared, so there is no check.
    if(realSrcType==null || assignType==null) {
      return null;
    }
    BigInteger calculated = USimulationState.getConstantValueIfIntegral(valExpression, context);
    if(calculated!=null && !isAggressiveMode) {
      if(calculated.equals(BigInteger.valueOf(-1))) { // -1 is not reported outside aggressive mode
        calculated=null;
      }
      if(assignType.getSize()>=realSrcType.getSize()) {
        calculated=null; // casts to a type of the same or bigger size are not reported
      }
    }
    return calculated;
  }

  /**
   * Same computation as the imitator, but it builds and adds a Violation.
   */
  private class IntegerOverflowViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {
    private BigInteger _operationResult=null;

    protected IntegerOverflowViolationDetector(RuleState state) {
      super(state);
    }

    @Override
    public boolean preSimulation(IPathElement pathElement) {
      // Cleared for every element so non-assignments and unsupported expressions leave nothing to
      // compare in postSimulation.
      _operationResult=null;
      if(!(pathElement instanceof ISimpleAssignment)) {
        return super.preSimulation(pathElement);
      }
      ISimpleAssignment sAssignment = (ISimpleAssignment)pathElement;
      IExpression dExpr=sAssignment.getDefiningExpression();
      if(dExpr instanceof BinaryOperatorExpression) {
        BinaryOperatorExpression bExpr=(BinaryOperatorExpression)dExpr;
        _operationResult=handleBinaryOperatorExpression(bExpr, getSimulationContext());
      } else if(dExpr instanceof UnaryOperatorExpression) {
        UnaryOperatorExpression uExpr=(UnaryOperatorExpression)dExpr;
        _operationResult=handleUnaryOperatorExpression(uExpr, getSimulationContext());
      } else if(dExpr instanceof CastOperatorExpression) {
        CastOperatorExpression cExpr=(CastOperatorExpression)dExpr;
        _operationResult=handleCastOperatorExpression(cExpr, getSimulationContext(), isAggressiveMode());
      }
      return super.preSimulation(pathElement);
    }

    @Override
    public void postSimulation(IPathElement pathElement) {
      // Runs after the base simulation so the defined variable's value reflects this assignment.
      super.postSimulation(pathElement);
      if(pathElement instanceof ISimpleAssignment) {
        ISimpleAssignment sAssignment = (ISimpleAssignment)pathElement;
        IExpression dExpr=sAssignment.getDefiningExpression();
        ILValue variable=sAssignment.getDefinedVariable();
        IModelGeneralType varType = variable.getType();
        // The range of the target type supplies the message's bit width, signedness, min and max.
        TypeRange range=new TypeRange(varType);
        if(_operationResult!=null) {
          BigInteger variableValue=USimulationState.getConstantValueIfIntegral(variable, getSimulationContext());
          if(variableValue!=null && !_operationResult.equals(variableValue)) {
            // Message arguments in order: dumped expression, simulated value, expected value, bit
            // width, the word signed or unsigned, min and max, each number passed through
            // _FORMATTER.
            String sMessage = UFormat.format(getDescriptor().getErrorMessagePatterns()[0], new Object[]{
                UExpressionDumper.getPresentationForExpression(getPath(), dExpr),
                _FORMATTER.format(variableValue),
                _FORMATTER.format(_operationResult),
                _FORMATTER.format(range.getBits()),
                (range.isUnsigned() ? "unsigned" : "signed"),
                _FORMATTER.format(range.getMin()),
                _FORMATTER.format(range.getMax())});
            // Each violation gets its own imitator instance, whose flags are separate from this
            // detector's state.
            Violation violation = IntegerOverflowRuleEnforcer.this.createViolation(
                IntegerOverflowRuleEnforcer.this,
                true,
                new IntegerOverflowViolationDetectorImitator(),
                variable,
                sMessage,
                getPath());
            addViolation(violation);
          }
        }
      }
    }
  }

  /**
   * A shared static NumberFormat built from _FMT_LOCALE, which is set earlier in textual order;
   * with grouping, 2147483648 prints as 2,147,483,648.
   */
  private static final NumberFormat _FORMATTER=NumberFormat.getInstance(_FMT_LOCALE);
}
