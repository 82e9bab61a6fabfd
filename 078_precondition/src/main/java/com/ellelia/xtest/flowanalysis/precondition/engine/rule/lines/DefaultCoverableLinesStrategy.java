/*
 * Decides which control-flow elements count as coverable lines and whether a step along a flow
 * path covers one. Scope starts never count, and a scope end counts only when reached from a
 * non-scope-end element, both in the graph and on the path. Inside switch-case code, if
 * statements, assignments of true, equality tests against null and the else edge out of such an if
 * are all left out.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine.rule.lines;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;

/**
 * Excludes scope starts, redundant scope ends, and some elements that carry flag SWITCH_CASE_CODE
 * and are not counted as coverable lines.
 */
public class DefaultCoverableLinesStrategy implements ICoverableLinesStrategy {

  @Override
  public boolean isCFECoverable(IControlFlowElement element) {
    if (element instanceof IScopeStart) {
      return false;
    }
    // A scope end is coverable if at least one graph predecessor is not a scope end. Two closing
    // scopes in a row yield one coverable end, and a scope end with no predecessors is not
    // coverable.
    if (element instanceof IScopeEnd) {
      for (IControlFlowElement prev : element.getPreviousFlowElements()) {
        if (!(prev instanceof IScopeEnd)) {
          return true;
        }
      }

      return false;
    }

    // Only elements flagged as switch-case code get the extra checks below; the same shapes
    // elsewhere stay coverable.
    if (UCfeFlags.testFlag(element, UCfeFlags.SWITCH_CASE_CODE)) {
      if (element instanceof IIfStatement || isAssignementToTrueConstant(element)) {
        return false;
      }

      if (isComparisionToNull(element)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean isPathElementCovered(IPathElement element, FlowPath path) {
    if (element instanceof IScopeEnd) {
      // Takes the element one step back from the path's end as the step that led here. The scope
      // end counts only if that element is one of its graph predecessors and not itself a scope
      // end.
      IFlowPathElementPointer previousPathElementPointer = path.getElementPointerFromEnd(1);
      IControlFlowElement previousPathElement = previousPathElementPointer.getPathElement().getCfgElement();
      if (previousPathElement instanceof IScopeEnd) {
        // for back-to-back ScopeEnds in code, one is not considered Covered
        return false;
      }

      IControlFlowElement previousElements[] = element.getCfgElement().getPreviousFlowElements();
      for (IControlFlowElement previousGraphElements : previousElements) {
        if (previousGraphElements.equals(previousPathElement)) {
          return true;
        }
      }

      return false;
    }
    return true;
  }

  @Override
  public boolean isPrevPathElementCoverable(IPathElement currentElement, IPathElement prevElement) {
    if (isElseBranchOfPatternMatchingSwitchStatement(currentElement, prevElement)) {
      return false;
    }

    return true;
  }

  /**
   * True only for a single definition whose defining expression is the boolean constant true; a
   * false constant or any other expression returns false.
   */
  private boolean isAssignementToTrueConstant(IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition)) {
      return false;
    }

    ISingleDefinition def = (ISingleDefinition)element;
    IExpression expression = def.getDefiningExpression();
    if (!(expression instanceof BooleanConstant)) {
      return false;
    }

    return ((BooleanConstant)expression).getValue();
  }

  private boolean isComparisionToNull(IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition)) {
      return false;
    }

    ISingleDefinition def = (ISingleDefinition)element;
    IExpression expression = def.getDefiningExpression();
    if (!(expression instanceof BinaryOperatorExpression)) {
      return false;
    }

    BinaryOperatorExpression binOpExpr = (BinaryOperatorExpression)expression;
    ISimpleExpression[] values = binOpExpr.getValues();
    // Matches only an EQUAL operator with NullReference.INSTANCE as the second operand, and it
    // relies on the values array holding at least two entries.
    return binOpExpr.getOperator().equals(BinaryOperator.EQUAL) &&
        values[1].equals(NullReference.INSTANCE);
  }

  /**
   * True when the previous step is a switch-case if statement and the current step's CFG element
   * is that if's else target, so that edge is not counted.
   */
  private boolean isElseBranchOfPatternMatchingSwitchStatement(IPathElement currentElement,
                                                               IPathElement prevElement) {
    if (UCfeFlags.testFlag(
                           prevElement.getCfgElement(),
                           UCfeFlags.SWITCH_CASE_CODE) &&
        prevElement instanceof IIfStatement) {
      IIfStatement ifStatement = (IIfStatement)prevElement;
      return ifStatement.getElseFlowElement().equals(currentElement.getCfgElement());
    }
    return false;
  }

}
