package com.ellelia.xtest.flowanalysis.lang.dotnet;

import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.UnreachableCodeIfRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.MethodVisibilityThreshold;
import com.ellelia.xtest.flowanalysis.rules.UnreachableCodeRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.PathValueDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class DotNetUnreachableCodeIfRuleEnforcer extends UnreachableCodeIfRuleEnforcer {

  private final IRuleDescriptor _descriptor;

  public DotNetUnreachableCodeIfRuleEnforcer( IRuleDescriptor descriptor,
                                              MethodVisibilityThreshold methodVisibilityThreshold,
                                              ParameterizableMap parameterizableMap )
  {
    super( methodVisibilityThreshold, parameterizableMap );

    _descriptor = descriptor;
  }

  @Override
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  protected UnreachableCodeRuleEnforcer.VisitingState createVisitingState( final IPathElement conditional )
  {
    // The cast assumes this enforcer is only handed if statements as conditionals; any other path
    // element type would throw ClassCastException here.
    return new DotNetIfBranchingVisitingState( (IIfStatement)conditional );
  }

  /**
   * Specific C# adaptations for handling the if branching information.
   */
  private class DotNetIfBranchingVisitingState extends UnreachableCodeIfRuleEnforcer.IfBranchesVisitingState {

    /**
     * Flipped once per negation found while unwrapping the condition; it is never reset, so this
     * state object must not be reused for another if statement.
     */
    private boolean _inverted = false;
    /**
     * Sticky failure flag: once set, every later dumpControlValue call on this state returns null
     * without trying again.
     */
    private boolean _controlValueDumpFailed = false;

    /**
     * @param ifStatement the if statement
     */
    public DotNetIfBranchingVisitingState( IIfStatement ifStatement ) {
      super( ifStatement );
    }

    /**
     * Support for C#-specific relational definitions:
     * In C#, conditions are defined in a more complicated fashion, for example condition 
     * x != (y == 4) translates into the following struct:
     * _tmp1 = y == 4;
     * _tmp2 = x != _tmp1.
     * 
     * IF _tmp2 ...
     * 
     * That can be the case for all kind of control-statements which support conditionals (if, 
     * while, for).
     * We try to undo the problem this way:
     * - We incrementally go out of the temporary definitions in order to find the most 
     *   suitable one: we accept also unary expressions and non simple binary expressions, as this 
     *   is the C# case.
     * - If we find a non-simple definition, we try to associate and dump its operator, otherwise
     *   we go back to the default implementation.
     */
    @Override
    protected String dumpControlValue( PathValueDumper pathValueDumper,
                                       ITyped controlValue )
    {
      // check if we have recently failed control value dump, i.e. if the
      // control value was not simple enough for a straight forward
      // explanation: in this case we bail out, because the likelyhood that
      // a nested control value could be determined is too low
      if( _controlValueDumpFailed ) {
        return null;
      }

      String result = null;

      if( controlValue instanceof TemporaryVariable ) {
        TemporaryVariable temporary = (TemporaryVariable)controlValue;
        IExpression definingExpression = pathValueDumper.getTemporaryVariablesDumper().getDefiningExpression( temporary ).getSecond();

        if( definingExpression instanceof TemporaryVariable ) {
          result = dumpControlValue( pathValueDumper, (TemporaryVariable)definingExpression );
        }
        else if( definingExpression instanceof UnaryOperatorExpression ) {
          result = dumpUnaryOperatorExpression( pathValueDumper, (UnaryOperatorExpression)definingExpression );
        }
        else if( definingExpression instanceof BinaryOperatorExpression ) {
          result = dumpBinaryOperatorExpression( pathValueDumper, (BinaryOperatorExpression)definingExpression );
        }
      }

      // do not bother with any other check, we failed some time ago
      if( _controlValueDumpFailed ) {
        return null;
      }

      if( result == null ) {
        result = super.dumpControlValue( pathValueDumper, controlValue );
        if( result == null ) {
          _controlValueDumpFailed = true;
        }
      }
      return result;
    }

    @Override
    protected String dumpBranchValue( boolean thenBranchVisited ) {
      // XOR maps the visited branch through the accumulated negations, e.g. for "if (!c)" with the
      // then branch visited, true ^ true reports c as false.
      return super.dumpBranchValue( thenBranchVisited ^ _inverted );
    }

    private String dumpUnaryOperatorExpression( PathValueDumper pathValueDumper,
                                                UnaryOperatorExpression unaryOperatorExpression )
    {
      ISimpleExpression expression = unaryOperatorExpression.getValues()[0];

      // Only logical NOT is unwrapped; any other unary operator returns null so the caller falls
      // back to the default dump.
      if( unaryOperatorExpression.getOperator().equals( UnaryOperator.NOT ) && (expression instanceof ITyped) ) {

        // flip condition inversion flag
        _inverted = !_inverted;
        return dumpControlValue( pathValueDumper, (ITyped)expression );
      }
      return null;
    }

    private String dumpBinaryOperatorExpression( PathValueDumper pathValueDumper,
                                                 BinaryOperatorExpression binaryOperatorExpression )
    {
      BinaryOperator operator = binaryOperatorExpression.getBinaryOperator();
      if( operator == BinaryOperator.EQUAL || //
          operator == BinaryOperator.NOT_EQUAL || //
          operator instanceof InequalityOperator )
      {
        ISimpleExpression lvalue = binaryOperatorExpression.getValues()[0];
        ISimpleExpression rvalue = binaryOperatorExpression.getValues()[1];

        // Comparison with a boolean literal, as in "true != x", is reduced to x itself, flipping
        // the inversion when the comparison negates it.
        if( lvalue instanceof BooleanConstant && rvalue instanceof ITyped ) {
          BooleanConstant constant = (BooleanConstant)lvalue;
          if( isInversionNeeded( constant, operator ) ) {
            // flip condition inversion flag
            _inverted = !_inverted;
          }

          return dumpControlValue( pathValueDumper, (ITyped)rvalue );
        }

        if( rvalue instanceof BooleanConstant && lvalue instanceof ITyped ) {
          BooleanConstant constant = (BooleanConstant)rvalue;
          if( isInversionNeeded( constant, operator ) ) {
            // flip condition inversion flag
            _inverted = !_inverted;
          }

          return dumpControlValue( pathValueDumper, (ITyped)lvalue );
        }

        // A real comparison is printed negated unless an odd number of negations was already seen.
        // Setting the flag makes the branch value match the printed text, e.g. "a == b" is shown
        // as "a != b" with the branch reported inverted.
        if( !_inverted ) {
          operator = (BinaryOperator)operator.negate();
          _inverted = true;
        }

        String lvalueDump = pathValueDumper.dump( lvalue );
        String rvalueDump = pathValueDumper.dump( rvalue );

        if( ( lvalueDump != null ) && ( rvalueDump != null ) ) {
          StringBuilder invertedExpression = new StringBuilder();
          invertedExpression.append( lvalueDump );
          invertedExpression.append( ' ' ).append( operator );
          invertedExpression.append( ' ' ).append( rvalueDump );
          return invertedExpression.toString();
        }
        // record the failure
        _controlValueDumpFailed = true;
      }

      return null;
    }

    /**
     * True when comparing with the constant yields the negation of the other operand: "x != true"
     * and "x == false" both mean !x.
     */
    private boolean isInversionNeeded( BooleanConstant constant,
                                       BinaryOperator operator )
    {
      if( constant.isTrue() && operator == BinaryOperator.NOT_EQUAL ) {
        return true;
      }
      if( !constant.isTrue() && operator == BinaryOperator.EQUAL ) {
        return true;
      }
      return false;
    }
  }

}
