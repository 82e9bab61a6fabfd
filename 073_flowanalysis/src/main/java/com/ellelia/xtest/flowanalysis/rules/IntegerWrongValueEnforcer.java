package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;

/**
 * Checks that integer values stored in a variable fit its type, on all paths of a method with the
 * values the simulation knows. One enforcer serves four rules, chosen by the flags:
 * <ul>
 * <li>wraparound: an operation (+, -, *, unary -, ++, --) on an unsigned type gives a result out of
 * its range (pattern 0 above the range, pattern 1 below it);</li>
 * <li>signed overflow: the same for a signed type (the rule parameters "violateOnOverflow" and
 * "violateOnUnderflow" choose the sides checked);</li>
 * <li>data loss: a value converted to a type too narrow to hold its bits;</li>
 * <li>value change: a value converted to a type of the same width but other signedness, so its
 * value changes.</li>
 * </ul>
 * The patterns get the assigned variable, the value and the type as arguments {0} to {2}.
 */
public class IntegerWrongValueEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  public static final String PARAM_VIOLATE_ON_OVERFLOW = "violateOnOverflow"; //$NON-NLS-1$
  public static final String PARAM_VIOLATE_ON_UNDERFLOW = "violateOnUnderflow"; //$NON-NLS-1$

  private final boolean _bWraparound;
  private final boolean _bSignedOverflow;
  private final boolean _bDataLoss;
  private final boolean _bValueChange;
  private final boolean _bViolateOnOverflow;
  private final boolean _bViolateOnUnderflow;

  public IntegerWrongValueEnforcer( ParameterizableMap params, IRuleDescriptor descriptor, boolean bWraparound,
                                    boolean bSignedOverflow, boolean bDataLoss, boolean bValueChange ) {
    super( params, descriptor );
    _bWraparound = bWraparound;
    _bSignedOverflow = bSignedOverflow;
    _bDataLoss = bDataLoss;
    _bValueChange = bValueChange;
    _bViolateOnOverflow = getFlag( params, PARAM_VIOLATE_ON_OVERFLOW );
    _bViolateOnUnderflow = getFlag( params, PARAM_VIOLATE_ON_UNDERFLOW );
  }

  private static boolean getFlag( ParameterizableMap params, String sName ) {
    Boolean value = params == null ? null : params.getBooleanValue( sName );
    // A missing map or parameter counts as true, so by default both sides are checked.
    return value == null || value.booleanValue();
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new IntegerWrongValueDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new TraverseAllPathsBeginWithMethodLeaderRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null, null,
                                               violation.getComments() );
  }

  private final class IntegerWrongValueDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    IntegerWrongValueDetector( RuleState state ) {
      super( state );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      IControlFlowElement cfe = element.getCfgElement();
      if( cfe instanceof IDefinition ) {
        check( (IDefinition)cfe );
      }
      return super.preSimulation( element );
    }

    private void check( IDefinition definition ) {
      ILValue[] defined = definition.getDefinedVariables();
      // Only definitions of exactly one variable with a known type are checked.
      if( defined == null || defined.length != 1 || defined[0].getType() == null ) {
        return;
      }
      IModelGeneralType type = defined[0].getType();
      if( !UModelGeneralType.isIntegerType( type ) ) {
        return;
      }
      TypeRange range = new TypeRange( type );
      IExpression expression = definition.getDefiningExpression();
      BigInteger value = null;
      boolean bOperation = false;
      if( expression instanceof BinaryOperatorExpression ) {
        BinaryOperatorExpression binary = (BinaryOperatorExpression)expression;
        ISimpleExpression[] operands = binary.getValues();
        // The operands are replaced by their known constant values; a null result is skipped
        // below.
        value = UIntegerWrongValue.getValue( constant( operands[0] ), constant( operands[1] ), binary.getBinaryOperator() );
        bOperation = true;
      } else if( expression instanceof UnaryOperatorExpression ) {
        UnaryOperatorExpression unary = (UnaryOperatorExpression)expression;
        value = UIntegerWrongValue.getValue( constant( unary.getValues()[0] ), unary.getUnaryOperator() );
        bOperation = true;
      } else if( expression instanceof CastOperatorExpression ) {
        // A cast is judged by the value of its operand, which is converted to the defined type.
        value = constant( ((CastOperatorExpression)expression).getValues()[0] );
      } else if( expression instanceof ISimpleExpression ) {
        value = constant( (ISimpleExpression)expression );
      }
      // The range is inclusive at both ends. An unknown value or a value within the range gives no
      // violation.
      if( value == null || (value.compareTo( range.getMin() ) >= 0 && value.compareTo( range.getMax() ) <= 0) ) {
        return;
      }
      // A value that is not above the range is below it, since in-range values have returned.
      boolean bAbove = value.compareTo( range.getMax() ) > 0;
      String[] aPatterns = getDescriptor().getErrorMessagePatterns();
      String sPattern = null;
      if( bOperation ) {
        boolean bCheck = range.isUnsigned() ? _bWraparound
                                            : _bSignedOverflow && (bAbove ? _bViolateOnOverflow : _bViolateOnUnderflow);
        if( bCheck ) {
          // With a single pattern, it serves both sides.
          sPattern = aPatterns[bAbove || aPatterns.length < 2 ? 0 : 1];
        }
      } else {
        // For 8 bits, 200 fits the bits (bitLength 8, below 256), so storing it in a signed 8-bit
        // type is a value change. 300 has bitLength 9 and -200 needs 8 bits plus a sign, so both
        // are data loss.
        boolean bFitsBits = value.bitLength() <= range.getBits() - (value.signum() < 0 ? 1 : 0) && value.compareTo( BigInteger.ONE.shiftLeft( range.getBits() ) ) < 0;
        // Plain assignments and casts are judged only by the conversion flags, never by the
        // overflow flags.
        if( (bFitsBits && _bValueChange) || (!bFitsBits && _bDataLoss) ) {
          sPattern = aPatterns[0];
        }
      }
      if( sPattern == null ) {
        return;
      }
      String sVariable = UExpressionDumper.getPresentationForExpression( getPath(), defined[0] );
      String sMessage = UFormat.format( sPattern, sVariable, value.toString(), type.getName() );
      Violation violation = IntegerWrongValueEnforcer.this.createViolation( IntegerWrongValueEnforcer.this, false, null,
                                                                           defined[0], sMessage, getPath() );
      addViolation( violation );
    }

    private BigInteger constant( ISimpleExpression expression ) {
      return USimulationState.getConstantValueIfIntegral( expression, getSimulationContext() );
    }
  }
}
