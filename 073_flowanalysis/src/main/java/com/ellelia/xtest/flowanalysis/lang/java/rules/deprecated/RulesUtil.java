package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class contains utility methods for rules processing.
 */
public class RulesUtil {

  /**
   * Contructs a new instance of RulesUtil.
   */
  private RulesUtil() {}

  /**
   * Tests if provided IFlowPathElementPointer is pointing to IIfStatement
   * and if next IFlowPathElementPointer after it points to IControlFlowElement
   * from thenFlowElement.
   * @param pathElement IFlowPathElementPointer path element pointer to test.
   * @return <ul>
   *           <li>Boolean.TRUE if there is IIfStatement with Boolean.TRUE value</li>
   *           <li>Boolean.FALSE if there IIfStatement with Boolean.FALSE value</li>
   *           <li>null if there no IIfStatement</li>
   *         </ul>
   */
  public static Boolean ifConditionEvaluatesTo( IFlowPathElementPointer pathElement ) {
    IFlowPathElementPointer nextPathElement = pathElement.getNext();
    IPathElement element = pathElement.getPathElement();

    // Returns null for a non-if element or when the if is the last element, since the taken branch
    // is then unknown.
    if( nextPathElement != null && element instanceof IIfStatement ) {
      IControlFlowElement nextElement = nextPathElement.getPathElement().getCfgElement();
      // TRUE when the next element is the then-branch start; any other successor counts as the
      // else branch.
      return Boolean.valueOf( nextElement.equals( ((IIfStatement)element).getThenFlowElement() ) );
    } else {
      return null;
    }
  }

  /**
   * Tests whether provided IFlowPathElementPointer is pointing to
   * IIfStatement with Boolean.TRUE value.
   * @param pathElement IFlowPathElementPointer path element pointer to test.
   * @return true if and only if provided IFlowPathElementPointer
   *         is pointing to IIfStatement with Boolean.TRUE value.
   */
  public static boolean isThenBranchBeginning( IFlowPathElementPointer pathElement ) {
    Boolean conditionValue = ifConditionEvaluatesTo( pathElement );
    return conditionValue != null && conditionValue.booleanValue();
  }

  /**
   * Tests whether provided IFlowPathElementPointer is pointing to
   * IIfStatement with Boolean.FALSE value.
   * @param pathElement IFlowPathElementPointer path element pointer to test.
   * @return true if and only if provided IFlowPathElementPointer
   *         is pointing to IIfStatement with Boolean.FALSE value.
   */
  public static boolean isElseBranchBeginning( IFlowPathElementPointer pathElement ) {
    Boolean conditionValue = ifConditionEvaluatesTo( pathElement );
    return conditionValue != null && !conditionValue.booleanValue();
  }

  /**
   * @param object The object that should be replaced by element (if necessary)
   * @return IPathElement object if provided object is instance of IFlowPathElementPointer
   *                       or the provided object otherwise
   */
  public static Object getElement( Object object ) {
    // Lets callers compare rule nodes that are either pointers or plain path elements.
    return object instanceof IFlowPathElementPointer ? ((IFlowPathElementPointer)object).getPathElement() : object;
  }

  /**
   * Splits the control value of a conditional statement into the conditions joined by the given
   * composition operator (e.g. <code>&&</code> or <code>||</code>).
   * @param conditional the conditional statement
   * @param compositionOperator operator joining the conditions
   * @return one ControlValueCondition per condition; empty when the control value has no definition
   */
  public static Collection<ControlValueCondition> getControlValue( IConditional conditional,
                                                                   BinaryOperator compositionOperator ) {
    IExpression[] components = ConditionsUtil.getConditionComponents( conditional, compositionOperator );
    List<ControlValueCondition> result = new ArrayList<ControlValueCondition>( components.length );
    for( IExpression component : components ) {
      result.add( new ControlValueCondition( conditional, component ) );
    }
    return result;
  }

}
