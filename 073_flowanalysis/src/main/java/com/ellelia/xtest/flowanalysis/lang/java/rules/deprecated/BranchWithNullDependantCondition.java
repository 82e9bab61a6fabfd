package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collects the variables an if statement proves null or non-null on the branch being entered; the
 * mode flag chooses which result is wanted.
 */
public class BranchWithNullDependantCondition extends InitializationRuleFragment {

  /**
   * When true, the then branch collects not-null tests and the else branch collects null tests;
   * when false, the two branches swap.
   */
  private boolean _isInitialization = false;

  /**
   * Class constructor. This class implements branching of not null dependant condition. This can work in 2 modes:
   * Initialized Variable or Uninitialized variable.
   * 
   * @param setStateController
   *        State Controller that should be enhanced with a Java test specific control elements.
   */
  public BranchWithNullDependantCondition( String message,
                                           SetStateController setStateController,
                                           boolean isInitialization )
  {
    super( message, setStateController );
    _isInitialization = isInitialization;
  }

  @Override
  public boolean match( Object object,
                        FlowPath path )
  {
    if( object instanceof IFlowPathElementPointer == false ) {
      return false;
    }

    IFlowPathElementPointer element = (IFlowPathElementPointer)object;

    Object statement = RulesUtil.getElement( object );
    if( statement instanceof IIfStatement == false ) {
      return false;
    }
    IIfStatement ifStatement = (IIfStatement)statement;

    if( RulesUtil.isThenBranchBeginning( element ) ) {

      if( _isInitialization ) {
        // is variable IS NOT null?
        processNotNullConditionSplitOnAnd( _setStateController, ifStatement );
      }
      else {
        // is variable IS null?
        processNotNullConditionNegation( _setStateController, ifStatement );
      }
    }
    else if( RulesUtil.isElseBranchBeginning( element ) ) {
      if( _isInitialization ) {
        // is variable IS null?
        processNotNullConditionNegation( _setStateController, ifStatement );
      }
      else {
        // is variable IS NOT null?
        processNotNullCondition( _setStateController, ifStatement );
      }
    }
    // Reports a match only when the collector holds objects. This also counts objects collected
    // earlier and not cleared, not only those added by this call.
    if( _setStateController.getCollector().getCollectedObjects().size() > 0 ) {
      return true;
    }
    return false;
  }

  /**
   * Processes condition looking into a variables IS null<br>
   * or condition is NOT INSTANCE OF.
   * @param setStateController Necessary to collect or declare the matched objects.
   * @param conditional Test condition is looked for.
   */
  private static void processNotNullConditionNegation( SetStateController setStateController,
                                                       IConditional conditional )
  {
    // Conditions are split on &&, because the then branch of "a == null && b == null" implies both
    // are null; || would not.
    Collection<ControlValueCondition> controls = RulesUtil.getControlValue( conditional,
                                                                            BinaryOperator.CONDITIONAL_AND );
    Iterator<ControlValueCondition> iter = controls.iterator();
    while( iter.hasNext() ) {
      ControlValueCondition element = iter.next();
      if( element.isNotNullConditionNegation() ) {
        ISimpleExpression testedValue = element.getTestedValue( true );
        setStateController.addMatchedObject( testedValue );
      }
    }

  }

  /**
   * Collects the variables tested NOT null in a condition split on &&, because the then branch of
   * "a != null && b != null" implies both are not null; || would not.
   * @param setStateController Necessary to collect or declare the matched objects.
   * @param conditional Test condition is looked for.
   */
  private static void processNotNullConditionSplitOnAnd( SetStateController setStateController,
                                                         IConditional conditional )
  {
    Collection<ControlValueCondition> controls = RulesUtil.getControlValue( conditional,
                                                                            BinaryOperator.CONDITIONAL_AND );
    Iterator<ControlValueCondition> iter = controls.iterator();
    while( iter.hasNext() ) {
      ControlValueCondition element = iter.next();
      if( element.isNotNullCondition() ) {
        setStateController.addMatchedObject( element.getTestedValue( true ) );
      }
    }
  }

  /**
   * Processes condition looking into a variables is NOT null.<br>
   * It also looks for <code>INSTANCE OF</code>.
   * @param setStateController Necessary to collect or declare the matched objects.
   * @param conditional Test condition is looked for.
   */
  private static void processNotNullCondition( SetStateController setStateController,
                                               IConditional conditional )
  {
    // Conditions are split on ||, because the else branch of "a != null || b != null" is entered
    // only when every operand fails, so each tested variable is null there; with && this would not
    // follow.
    Collection<ControlValueCondition> controls = RulesUtil.getControlValue( conditional,
                                                                            BinaryOperator.CONDITIONAL_OR );
    Iterator<ControlValueCondition> iter = controls.iterator();
    while( iter.hasNext() ) {
      ControlValueCondition element = iter.next();
      if( element.isNotNullCondition() ) {
        ISimpleExpression testedValue = element.getTestedValue( true );
        setStateController.addMatchedObject( testedValue );
      }
    }

  }

}
