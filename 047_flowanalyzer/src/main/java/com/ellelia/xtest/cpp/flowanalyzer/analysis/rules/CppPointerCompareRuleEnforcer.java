package com.ellelia.xtest.cpp.flowanalyzer.analysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SingleAffectedValueInterpreter;

import java.io.InputStream;

/**
 * Reports pointers subtracted or compared (with relational operators, or with comparison
 * functions such as memcmp) while they point into different objects: only pointers into one
 * array (or one object) can be subtracted or ordered. In aggressive mode a pointer whose object is
 * not known is reported too.
 */
public class CppPointerCompareRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

  /**
   * What the rule looks at.
   */
  public static class CppPointerCompareRuleEnforcerParams {
    /**
     * Calls of functions the model marks "ptrcmp" are checked.
     */
    public boolean bViolateOnComparisonFunctions = true;
    /**
     * Inequality operators between two pointers are checked.
     */
    public boolean bViolateOnRelationalOperators = true;
    /**
     * Subtraction of two pointers is checked.
     */
    public boolean bViolateOnSubtraction = true;
    /**
     * Pointers to different fields of one structure count as pointers into one object (the
     * simulation gives a pointer to a field the structure as its object, so they always do).
     */
    public boolean bTreatPointersToFieldsOfTheSameStructRelated = true;
  }

  /**
   * Name of the rule parameter switching aggressive mode on.
   */
  private static final String _AGGRESSIVE_MODE = "aggressiveMode"; //$NON-NLS-1$

  private final CppPointerCompareRuleEnforcerParams _params;
  private final boolean _bAggressive;
  private final IMethodCallMatcher<ModelMethodDescriptor> _comparisonMatcher;

  protected CppPointerCompareRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor, InputStream model,
                                           CppPointerCompareRuleEnforcerParams params ) {
    super( parameters, descriptor );
    _params = params;
    Boolean aggressive = parameters.getBooleanValue( _AGGRESSIVE_MODE );
    // A missing parameter means non-aggressive mode.
    _bAggressive = aggressive != null && aggressive.booleanValue();
    IModelInterpreter[] aModelInterpreters = { new SingleAffectedValueInterpreter( ModelAspectId.BUFFER_SRC, "ptrcmp" ) }; //$NON-NLS-1$
    // A null model builds from no input, so no function counts as a comparison function.
    IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( model == null ? new InputStream[0] : new InputStream[] { model },
                                                                          aModelInterpreters );
    _comparisonMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.BUFFER_SRC ) );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new CppPointerCompareVD( state );
  }

  private class CppPointerCompareVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

    protected CppPointerCompareVD( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * The operands are checked before the element changes their values.
     */
    @Override
    public boolean preSimulation( IPathElement element ) {
      // The base detector runs first, and its result is returned unchanged.
      boolean bResult = super.preSimulation( element );
      IControlFlowElement cfe = element.getCfgElement();
      if( cfe instanceof IMethodCall ) {
        IMethodCall call = (IMethodCall)cfe;
        if( _params.bViolateOnComparisonFunctions && _comparisonMatcher.match( call, call.getTargetMethod() ) ) {
          ISimpleExpression[] aParameters = call.getParameters();
          // The first two arguments are the pointers compared, as in memcmp(a, b, n). A call with
          // fewer arguments is skipped.
          if( aParameters.length >= 2 ) {
            check( aParameters[0], aParameters[1] );
          }
        }
      } else if( cfe instanceof ISingleDefinition ) {
        IExpression expression = ((ISingleDefinition)cfe).getDefiningExpression();
        if( expression instanceof BinaryOperatorExpression ) {
          Operator operator = ((BinaryOperatorExpression)expression).getOperator();
          ISimpleExpression[] aValues = ((BinaryOperatorExpression)expression).getValues();
          // Only subtraction and inequality operators are checked; other operators, such as
          // addition, never are.
          boolean bSubtraction = operator == BinaryOperator.MINUS && _params.bViolateOnSubtraction;
          boolean bRelation = operator instanceof InequalityOperator && _params.bViolateOnRelationalOperators;
          // Both operands must be pointers, so pointer minus integer is not checked.
          if( ( bSubtraction || bRelation ) && aValues.length == 2 && isPointer( aValues[0] ) && isPointer( aValues[1] ) ) {
            check( aValues[0], aValues[1] );
          }
        }
      }
      return bResult;
    }

    /**
     * An operand counts as a pointer when it is a pointer or reference, or when it is an array
     * once typedefs and qualifiers are stripped. For example, an object of type "typedef int A[4]"
     * counts.
     */
    private boolean isPointer( ISimpleExpression expression ) {
      return expression instanceof ITyped && UModelGeneralType.isPointerOrByRef( ((ITyped)expression).getType() )
             || expression instanceof ITyped && UModelGeneralType.stripTypedefsVolatileConstAndAtomic( ((ITyped)expression).getType() ) != null
                && UModelGeneralType.stripTypedefsVolatileConstAndAtomic( ((ITyped)expression).getType() ).isArray();
    }

    private Region getTarget( ISimpleExpression pointer ) {
      if( !( pointer instanceof ITyped ) ) {
        return null;
      }
      // This is the object the pointer points to, or null when the simulation does not know it.
      ScalarRegion reference = USimulationState.getReferenceRegion( (ITyped)pointer, getSimulationContext() );
      return reference == null ? null : USimulationState.getReferenceTargetIfCan( reference, getSimulationContext() );
    }

    private void check( ISimpleExpression first, ISimpleExpression second ) {
      Region firstTarget = getTarget( first );
      Region secondTarget = getTarget( second );
      String sFirst = UExpressionDumper.getPresentationForExpression( getPath(), first );
      String sSecond = UExpressionDumper.getPresentationForExpression( getPath(), second );
      String[] aPatterns = getDescriptor().getErrorMessagePatterns();
      // When both objects are known, pointers into different objects are reported with the first
      // pattern. When either object is unknown, a report is made only in aggressive mode, and only
      // if the descriptor gives a second pattern.
      if( firstTarget != null && secondTarget != null ) {
        if( !firstTarget.equals( secondTarget ) ) {
          // For example, p into array a and q into array b have different targets, and the message
          // gets "p" and "q".
          violateAndContinueFlow( UFormat.format( aPatterns[0], new Object[] { sFirst, sSecond } ) );
        }
      } else if( _bAggressive && aPatterns.length > 1 ) {
        violateAndContinueFlow( UFormat.format( aPatterns[1], new Object[] { sFirst, sSecond } ) );
      }
    }
  }
}
