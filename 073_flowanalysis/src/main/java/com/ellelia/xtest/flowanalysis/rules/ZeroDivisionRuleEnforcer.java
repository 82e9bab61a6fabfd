/*
 * Reports divisions whose divisor is, or may be, zero while paths starting at a method leader are
 * simulated. For each path element, the detector asks UDivisionByZero for a suspicious divisor and
 * can limit the check to floating point divisors. It then reports one of three cases: a literal
 * zero divisor (pattern 1), a divisor whose simulated value is a known numeric zero (pattern 0),
 * or, in sensitive mode only, a divisor that cannot be proven non-zero (pattern 2). Each violation
 * carries an imitator that replays the first two checks on a forward detector and records whether
 * that path would be reported. Every branch ends by delegating to the superclass, so simulation of
 * the element still proceeds.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.IViolationDetectorImitator;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.LValueSimpleConstraint;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.math.BigInteger;

/**
 * Checks for divisions by zero.
 */
public class ZeroDivisionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * Key of the optional boolean rule parameter; when the parameter is absent, sensitive mode is
   * off.
   */
  public static final String PARAM_SENSITIVE_MODE = "sensitiveMode";

  // settings
  private final boolean _sensitiveMode;
  /**
   * Set by the caller of the constructor, not read from the rule parameters.
   */
  private final boolean _shouldCheckOnlyFloatingPointDivision;

  /**
   * Constructs new instance of this rule enforcer.
   *
   * @param params
   *          rule parameters
   * @param descriptor
   *          rule descriptor
   * @param shouldCheckOnlyFloatingPointDivision
   *          if true, then this rule will check only floating point values
   */
  public ZeroDivisionRuleEnforcer( ParameterizableMap params,
                                   IRuleDescriptor descriptor,
                                   boolean shouldCheckOnlyFloatingPointDivision ) {
    super( params, descriptor );

    // A null result means the parameter was not supplied, which maps to false.
    _sensitiveMode = (params.getBooleanValue( PARAM_SENSITIVE_MODE ) != null)
      ? params.getBooleanValue( PARAM_SENSITIVE_MODE ).booleanValue()
      : false;

    _shouldCheckOnlyFloatingPointDivision = shouldCheckOnlyFloatingPointDivision;
  }

  /**
   * Each rule state gets its own detector, which runs the zero checks below for that state.
   */
  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new ZeroDivisionViolationDetector( state );
  }

  /**
   * Builds the traverse-all-paths state from the starting path and the tracked-set factory.
   */
  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new TraverseAllPathsBeginWithMethodLeaderRuleState( startingPath,
                                                               trackedSetFactory );
  }

  /**
   * Builds the presentation from the violation's important points and comments; the two other
   * slots are passed as null.
   */
  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new PredefinedPresentationProvider( violation,
                                               violation.getImportantPoints(),
                                               null,
                                               null,
                                               violation.getComments() );
  }

  /*
   * Checks for division by zero.
   */
  private class ZeroDivisionViolationDetectorImitator implements IViolationDetectorImitator {

    /**
     * Describes only the element last passed to preSimulation, because every call resets it first.
     */
    private boolean _bWouldReportViolation = false;

    @Override
    public boolean wouldReportViolation() {
      return _bWouldReportViolation;
    }

    /**
     * Returns a forward detector for the given start path whose preSimulation repeats the
     * literal-zero and known-zero checks but not the sensitive-mode check. It only sets the flag
     * and never adds a violation.
     */
    @Override
    public ViolationDetector createImitatingViolationDetector( FlowPath startPath ) {
      return new ForwardViolationDetector( createRuleState( startPath ) ) {

        @Override
        public boolean preSimulation( IPathElement element ) {

          // reset flag which remembers whether current path was terminated
          // by this rule detector
          _bWouldReportViolation = false;

          // A null result means the element holds no division that needs checking.
          ISimpleExpression divisor = UDivisionByZero.matchSuspiciousDivision( element );
          if( divisor == null ) {
            return super.preSimulation( element );
          }

          // Uses the same floating point filter as the real detector, so both skip the same
          // divisions.
          if( _shouldCheckOnlyFloatingPointDivision && !isFloatingPointType( divisor ) ) {
            return super.preSimulation( element );
          }

          if( UConstant.isZero( divisor ) ) {
            _bWouldReportViolation = true;
            return super.preSimulation( element );
          }

          // Reads the divisor's value from the path's simulation state, then refines it for
          // nullable types as the real detector does.
          Value divisorValue = USimulationStateReading.getValue( getPath().getSimulationState(), divisor );
          if( BinaryExpressionProcessor.isNullableType( divisor ) ) {
            divisorValue = BinaryExpressionProcessor.tryToGetValueOfNullableType( (ILValue) divisor,
                                                                                  getSimulationContext(),
                                                                                  divisorValue );
          }
          // Only a known numeric zero sets the flag. An unknown value leaves it false, so
          // sensitive-mode reports never count as reproduced.
          if( divisorValue instanceof NumericConstant && UConstant.isZero( (NumericConstant) divisorValue ) ) {
            _bWouldReportViolation = true;

            // Otherwise do nothing. This violation would have been previously
            // reported.
          }

          return super.preSimulation( element );
        }
      };
    }
  }

  /*
   * Checks for division by zero.
   */
  private final class ZeroDivisionViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    /**
     * The rule state passed in is handed unchanged to the superclass.
     */
    protected ZeroDivisionViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * Creates and adds new violation.
     *
     * @param sMessage
     *          violation message
     * @param divisor
     *          divisor that caused violation
     * @param bReducePath
     *          if true then detection of any violations for this path
     *          should not continue after detection of current violation
     */
    private void violate( String sMessage, ISimpleExpression divisor, boolean bReducePath ) {
      // Each violation gets a new imitator, so the flag is never shared between violations.
      // bReducePath is passed through to createViolation together with the divisor, the message
      // and the current path.
      Violation violation = ZeroDivisionRuleEnforcer.this.createViolation( ZeroDivisionRuleEnforcer.this,
                                             bReducePath,
                                             new ZeroDivisionViolationDetectorImitator(),
                                             divisor,
                                             sMessage,
                                             getPath() );
      addViolation( violation );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {

      // Elements without a suspicious divisor, or filtered out below, go straight to the
      // superclass.
      ISimpleExpression divisor = UDivisionByZero.matchSuspiciousDivision( element );
      if( divisor == null ) {
        return super.preSimulation( element );
      }

      if( _shouldCheckOnlyFloatingPointDivision && !isFloatingPointType( divisor ) ) {
        return super.preSimulation( element );
      }

      String sFormat;
      Object[] aoArgs;

      // A literal zero uses pattern 1 as is, with no format arguments. The path is reduced, so no
      // further violations are searched on it.
      if( UConstant.isZero( divisor ) ) {
        sFormat = getDescriptor().getErrorMessagePatterns()[1];
        violate( sFormat, divisor, true );
        return super.preSimulation( element );
      }

      // For nullable types the raw simulated value is replaced by the result of
      // tryToGetValueOfNullableType. This needs the divisor to be an ILValue, which the cast
      // assumes.
      Value divisorValue = USimulationState.getValue( getSimulationContext(), divisor );
      if (BinaryExpressionProcessor.isNullableType( divisor )) {
        divisorValue = BinaryExpressionProcessor.tryToGetValueOfNullableType( (ILValue) divisor,
                                                                              getSimulationContext(),
                                                                              divisorValue );
      }
      // A divisor that simulates to numeric zero is reported with pattern 0, formatted with the
      // printed divisor expression; this also reduces the path.
      if( divisorValue instanceof NumericConstant && UConstant.isZero( (NumericConstant) divisorValue ) ) {
        String sDivisor = UExpressionDumper.getPresentationForExpression( getPath(), divisor );

        sFormat = getDescriptor().getErrorMessagePatterns()[0];
        aoArgs = new Object[]{ sDivisor };
        violate( UFormat.format( sFormat, aoArgs ), divisor, true );
        return super.preSimulation( element );
      }

      // Sensitive mode asks whether the current state allows the divisor to break the constraint
      // "not equal to zero".
      if( _sensitiveMode ) {
        ILValueConstraint constraint = new LValueSimpleConstraint( LValueSimpleConstraint.SimpleConstraintType.NOT_EQUAL,
                                                                   BigInteger.ZERO );
        // An unknown value is swapped for the last value it was cast from in the rule state, so
        // the constraint is checked against that value.
        if( divisorValue instanceof UnknownValue ) {
          divisorValue = ULValueConstraint.getLastCastValue( getState(), (UnknownValue) divisorValue );
        }
        // This report uses pattern 2 and does not reduce the path, so later elements on the same
        // path are still checked.
        if( ULValueConstraint.canConstraintBeBroken( getState(), divisorValue, constraint ) ) {
          String sDivisor = UExpressionDumper.getPresentationForExpression( getPath(), divisor );

          sFormat = getDescriptor().getErrorMessagePatterns()[2];
          aoArgs = new Object[]{ sDivisor };
          violate( UFormat.format( sFormat, aoArgs ), divisor, false );
        }
      }

      return super.preSimulation( element );
    }
  }

  /*
   * Checks if value is of floating point type
   */
  private boolean isFloatingPointType( ISimpleExpression expression ) {
    // Only expressions that carry a type can qualify; any other expression counts as not floating
    // point.
    if( expression instanceof ITyped ) {
      if( UModelGeneralType.isFloatingPointType( ((ITyped) expression).getType() ) ) {
        return true;
      }
    }

    return false;
  }
}
