/*
 * Rewrites an editable control flow graph in place: it splices out single elements, replaces one
 * element with another, folds boolean temporaries, cast chains and temporaries, inserts throw
 * branches for allocations, and reorders neighbour lists and terminals by weighted distance. The
 * three-argument removeCfe is the core step. It reconnects each predecessor to each successor,
 * then fixes the leader and terminals of the graph and of every enclosing exception block. Most
 * passes walk the graph and remove elements through it. They log any CfeRemovalException as a
 * warning and carry on. UnnecessaryTemporariesRemover repeats forward passes, keeping a set of
 * removed elements, until a pass reports no change.
 */
package com.ellelia.xtest.flowanalysis.cfg.utils;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.Logger;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowTerminalStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.Definition;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ICatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinitionCfe;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ITryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.JumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.NoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.ReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.ThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ChangeableLocalScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.simple.SimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownTypedValue;
import com.ellelia.xtest.flowanalysis.cfg.iterator.CfgShortestWeightPathFinder;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.SequentialFlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.BackwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ForwardCfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.iterator.direction.ICfeIterationDirection;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.LanguageModelException;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * This class is a set of frequently-used procedures for simple CFG manipulation. For more complex
 * manipulations helper classes should be used.
 */
public final class USubCfg {

  private USubCfg() {
    // Limit direct instantiation
  }

  /**
   * Runs the nested temporaries remover over the whole graph and times it with the shared
   * performance meter.
   */
  public static void removeRedundantTemporaryVariables(IRWCfg subCfg) {

    _REMOVE_REDUNDANT_TMP_VARS.start();
    try {
      UnnecessaryTemporariesRemover.processCFG(subCfg);
    }
    finally {
      // Stopping in the finally block keeps the meter balanced even when a removal throws an
      // unchecked exception.
      _REMOVE_REDUNDANT_TMP_VARS.stop();
    }
  }

  /**
   * Bypasses a definition that assigns a constant to the temporary the if statement tests. Each
   * predecessor of the definition is pointed straight at the branch the if would take for that
   * constant. For example, with tmp = true reached from another if's then branch, that if's then
   * branch now goes to the statement's then element. The casts require a PrimitiveConstant
   * defining expression and IfStatement predecessors, which the caller checks for predecessors.
   */
  private static void redirect(ISingleDefinition definition, IfStatement statement) {
    // The constant decides the branch: true selects the then element, anything else selects the
    // else element.
    boolean bTrue = ((PrimitiveConstant) definition.getDefiningExpression()).isTrue();

    ControlFlowElement redirectTo = (ControlFlowElement) (bTrue
        ? statement.getThenFlowElement()
        : statement.getElseFlowElement());

    // The definition's own predecessor list is not rewritten here; the caller removes the
    // definition afterwards.
    IControlFlowElement[] aPrevious = definition.getPreviousFlowElements();
    for (IControlFlowElement prev : aPrevious) {
      IfStatement ifStatement = (IfStatement) prev;
      // A predecessor whose then branch is this definition gets only its then branch changed; any
      // other predecessor gets its else branch changed.
      if (definition.equals(ifStatement.getThenFlowElement())) {
        ifStatement.setThenFlowElement(redirectTo);
      }
      else {
        ifStatement.setElseFlowElement(redirectTo);
      }
    }
  }

  /**
   * Collapses an if statement whose condition temporary is set to a constant on each of its two
   * incoming paths. The predecessors of those constant definitions are wired directly to the
   * branch each constant selects, and then the two definitions and the if are removed. The pattern
   * needs exactly two predecessors. Both must be IF_CONTROL single definitions of the tested
   * temporary, and each must be reached only from if statements.
   */
  public static void simplifyIfStatements(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      // Only ifs with exactly two incoming edges are candidates, one per constant assignment.
      if (cfe instanceof IfStatement && cfe.getPreviousFlowElements().length == 2) {
        IfStatement ifStatement = (IfStatement) cfe;
        boolean bOk = true;
        for (IControlFlowElement prev : cfe.getPreviousFlowElements()) {
          // Any predecessor that is not an IF_CONTROL single definition rejects the if at once;
          // the other checks below just clear bOk and let the loop continue.
          if (prev instanceof ISingleDefinition && UCfeFlags.testFlag(prev, UCfeFlags.IF_CONTROL)) {
            // The definition must write the same variable the if tests, or the constant would not
            // decide this branch.
            if (!ifStatement.getControlValue().equals(((ISingleDefinition) prev).getDefinedVariable())) {
              bOk = false;
            }
            // The tested value must be a TemporaryVariable, so nothing else can observe the
            // assignment being dropped.
            if (!(ifStatement.getControlValue() instanceof TemporaryVariable)) {
              bOk = false;
            }
            // Redirection casts every predecessor of the definition to IfStatement, so any other
            // kind disqualifies the pattern.
            for (IControlFlowElement prev2 : prev.getPreviousFlowElements()) {
              if (!(prev2 instanceof IfStatement)) {
                bOk = false;
              }
            }
          }
          else {
            bOk = false;
            break;
          }
        }
        // At least one branch of the if must itself carry the IF_CONTROL flag, so the rewrite only
        // fires inside a chain of condition evaluations.
        if (bOk && (UCfeFlags.testFlag(ifStatement.getThenFlowElement(), UCfeFlags.IF_CONTROL)
          || UCfeFlags.testFlag(ifStatement.getElseFlowElement(), UCfeFlags.IF_CONTROL))) {
          // Both redirections happen before any removal, while the predecessor array still names
          // the two definitions at index zero and one.
          redirect((ISingleDefinition) cfe.getPreviousFlowElements()[0], ifStatement);
          redirect((ISingleDefinition) cfe.getPreviousFlowElements()[1], ifStatement);
          try {
            // The predecessor array is read again for each call, so the order of these removals
            // decides which element each index names at that point.
            removeCfe(graph, (ControlFlowElement) cfe.getPreviousFlowElements()[1]);
            removeCfe(graph, (ControlFlowElement) cfe.getPreviousFlowElements()[0]);
            removeCfe(graph, (ControlFlowElement) cfe);
          }
          catch (CfeRemovalException e) {
            Logger.INSTANCE.warn(e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Gives a boolean method-call argument a single defining point. The argument must be a temporary
   * set to true on one path and false on another, with both paths meeting at one element. Both
   * constants are moved to a fresh temporary. One new Definition then copies that temporary into
   * the argument just before the join element, and the original constant assignments are removed.
   */
  public static void addTempForMethodCallParameters(IRWCfg graph) {
    // An ordered set keeps the first-seen order of arguments and counts a temporary passed to
    // several calls only once.
    Set<TemporaryVariable> parameters = new LinkedHashSet<TemporaryVariable>();

    // Remember definitions for boolean variables (these variables will be parameters
    // so they must be temporary variables)
    Map<TemporaryVariable, ISimpleAssignment> trueDefinitions = new HashMap<TemporaryVariable, ISimpleAssignment>();
    // Keyed by temporary; if a temporary has several true or several false IF_CONTROL assignments,
    // the one met last in iteration wins.
    Map<TemporaryVariable, ISimpleAssignment> falseDefinitions = new HashMap<TemporaryVariable, ISimpleAssignment>();

    // Collect method parameters and remember definitions
    for (IControlFlowElement cfe : graph) {
      // Only IF_CONTROL assignments of a BooleanConstant to a TemporaryVariable are remembered as
      // candidate definitions.
      if (cfe instanceof ISimpleAssignment && UCfeFlags.testFlag(cfe, UCfeFlags.IF_CONTROL)) {
        ISimpleAssignment assignment = (ISimpleAssignment) cfe;
        if (assignment.getDefinedVariable() instanceof TemporaryVariable &&
          assignment.getDefiningExpression() instanceof BooleanConstant) {
          TemporaryVariable tmp = (TemporaryVariable) assignment.getDefinedVariable();
          if (((BooleanConstant) assignment.getDefiningExpression()).isTrue()) {
            trueDefinitions.put(tmp, assignment);
          }
          else {
            falseDefinitions.put(tmp, assignment);
          }
        }
      }
      //we have to remember also created temporary values
      if (cfe instanceof IMethodCall) {
        IMethodCall call = (IMethodCall) cfe;
        for (ISimpleExpression expression : call.getDescriptor().getParameters()) {
          if (expression instanceof TemporaryVariable) {
            parameters.add((TemporaryVariable) expression);
          }
        }
      }
    }

    // Traverse all parameters and replace boolean TemporaryExpression with
    // another TemporaryExpression defined before the statement.
    for (TemporaryVariable parameter : parameters) {
      // A parameter qualifies only when both a true and a false assignment were found for it.
      if (trueDefinitions.containsKey(parameter) && falseDefinitions.containsKey(parameter)) {
        ISimpleAssignment trueDefinition = trueDefinitions.get(parameter);
        ISimpleAssignment falseDefinition = falseDefinitions.get(parameter);

        // Each constant assignment must have a single successor, so there is exactly one place
        // where the values flow on.
        if (trueDefinition.getPossibleNextFlowElements().length == 1 &&
          falseDefinition.getPossibleNextFlowElements().length == 1) {

          // What is next for definitions?
          IControlFlowElement nextElement = trueDefinition.getPossibleNextFlowElements()[0];
          // The two successors must be the same element, reached only by these two paths, which
          // makes it a pure join point.
          if (nextElement.equals(falseDefinition.getPossibleNextFlowElements()[0]) &&
            nextElement.getPreviousFlowElements().length == 2) {

            // Create the new temporary variable
            TemporaryVariable temp = new TemporaryVariable(
              parameter.getType(),
              parameter.getScope(),
              parameter.getSourceLocation());

            // Add the new temporary variable to scope
            if (parameter.getScope() instanceof ChangeableLocalScope) {
              ((ChangeableLocalScope) parameter.getScope()).addVariable(temp);
            }
            // Connection between temp and next
            // (from definition) -> (next) -> (original parameter)
            Definition definition = new Definition(
                                                   parameter.getSourceLocation(),
                                                   parameter,
                                                   temp,
                                                   true,
                                                   false,
                                                   ((ControlFlowElement) trueDefinition).getChangeableBlock());
            // The joining Definition parameter = temp now sits directly in front of the former
            // join element.
            definition.setNextFlowElement((ControlFlowElement) nextElement);
            // Replacing the whole predecessor list is correct only because the join element had
            // exactly the two old assignments as predecessors, and both now lead through the new
            // definition.
            nextElement.setPreviousFlowElements(new IControlFlowElement[] {definition});

            // A new assignment of the original true constant, now targeting the fresh temporary.
            Definition newTrueDefinition = new Definition(
                                                          parameter.getSourceLocation(),
                                                          temp,
                                                          trueDefinition.getDefiningExpression(),
                                                          true,
                                                          false,
                                                          ((ControlFlowElement) trueDefinition).getChangeableBlock());
            // Copying the flags keeps IF_CONTROL and any other markers of the original assignment
            // on its replacement.
            newTrueDefinition.setFlags(trueDefinition.getFlags());

            // The false-branch counterpart, built the same way from the original false assignment.
            Definition newFalseDefinition = new Definition(
                                                           parameter.getSourceLocation(),
                                                           temp,
                                                           falseDefinition.getDefiningExpression(),
                                                           true,
                                                           false,
                                                           ((ControlFlowElement) falseDefinition).getChangeableBlock());
            // Flags are copied for the same reason as on the true side.
            newFalseDefinition.setFlags(falseDefinition.getFlags());

            // Replace the statements
            // definition1 -> definition2 -> definition
            // definition1 -> next
            ((SimpleFlowElement) trueDefinition).setNextFlowElement(newTrueDefinition);
            ((SimpleFlowElement) falseDefinition).setNextFlowElement(newFalseDefinition);

            // Both new constant assignments converge on the single joining definition, which
            // restores the two-way join one step earlier.
            newTrueDefinition.setNextFlowElement(definition);
            newFalseDefinition.setNextFlowElement(definition);

            //remove old definitions from control flow graph
            try {
              // The old assignments now lead to the new ones, so removing them splices their
              // predecessors onto the new constant assignments.
              removeCfe(graph, (ControlFlowElement) trueDefinition);
              removeCfe(graph, (ControlFlowElement) falseDefinition);
            }
            catch (CfeRemovalException e) {
              Logger.INSTANCE.warn(e.getMessage());
            }
          }
        }
      }
    }
  }

  /**
   * Folds a cast, arithmetic, cast chain into one definition. For example, t1 = (int)c; t2 = t1 +
   * 1; v = (char)t2, with c of the same type as v, becomes v = c + 1. The first two targets must
   * be temporaries and the last must not be one. The middle element is replaced, and the first and
   * last are removed.
   */
  public static void simplifyCasts(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      // The chain must be straight: each link has one successor, and the second and third have one
      // predecessor, so no other path can see the intermediate temporaries.
      if (cfe instanceof ISingleDefinition && cfe.getPossibleNextFlowElements().length == 1) {
        //check if there are possibility to simplify expression: (char)(char+1)
        IControlFlowElement next = cfe.getPossibleNextFlowElements()[0];
        //check if definitions can be merge together
        if (next instanceof ISingleDefinition && next.getPossibleNextFlowElements().length == 1 &&
          next.getPreviousFlowElements().length == 1 &&
          next.getPossibleNextFlowElements()[0] instanceof ISingleDefinition &&
          next.getPossibleNextFlowElements()[0].getPreviousFlowElements().length == 1) {
          // elem1 is the first cast, elem2 the arithmetic step, and elem3 the final cast into the
          // real target.
          ISingleDefinition elem1 = (ISingleDefinition) cfe;
          ISingleDefinition elem2 = (ISingleDefinition) next;
          ISingleDefinition elem3 = (ISingleDefinition) next.getPossibleNextFlowElements()[0];
          //check if elements can be merge together
          if (elem1.getDefiningExpression() instanceof CastOperatorExpression &&
            elem2.getDefiningExpression() instanceof BinaryOperatorExpression &&
            elem3.getDefiningExpression() instanceof CastOperatorExpression &&
            // Temporary variable only appears in one of these definitions.
            elem1.getDefinedVariable() instanceof TemporaryVariable &&
            elem2.getDefinedVariable() instanceof TemporaryVariable &&
            !(elem3.getDefinedVariable() instanceof TemporaryVariable)) {

            // Get the parts of the expression
            CastOperatorExpression cast1 = (CastOperatorExpression) elem1.getDefiningExpression();
            // The defining-expression checks above guarantee these casts succeed.
            BinaryOperatorExpression binary2 = (BinaryOperatorExpression) elem2.getDefiningExpression();
            CastOperatorExpression cast3 = (CastOperatorExpression) elem3.getDefiningExpression();
            // Arithmetic operator?
            BinaryOperator oper = binary2.getBinaryOperator();
            // The chain is skipped unless the operator is plus, minus, times or divide and the
            // first cast's operand is typed with exactly the final variable's type. The final cast
            // must also read elem2's temporary.
            if (!UOperator.isAnyOf(oper, UOperator.PLUS_MINUS | UOperator.TIMES_DIVIDE) ||
            // Types must match.
              !(cast1.getValues()[0] instanceof ITyped) ||
              !((ITyped) cast1.getValues()[0]).getType().equals(
                elem3.getDefinedVariable().getType()) ||
                !cast3.getValues()[0].equals(
                  elem2.getDefinedVariable())) {
              // continue moves the outer graph loop on to the next element.
              continue;
            }

            // Update the third expression, by replacing the first definition.
            BinaryOperatorExpression newExpr = null;
            // Exactly one operand must be t1 and the other an IntegerConstant; operand order is
            // kept so minus and divide keep their meaning.
            ISimpleExpression aValues[] = binary2.getValues();
            if (aValues[0].equals(elem1.getDefinedVariable()) &&
              aValues[1] instanceof IntegerConstant) {
              // For t1 + 1 this builds x + 1, where x is the value the first cast converted.
              newExpr = new BinaryOperatorExpression(oper,
                  new ISimpleExpression[] {cast1.getValues()[0], aValues[1]});
            }
            else if (aValues[1].equals(elem1.getDefinedVariable()) &&
              aValues[0] instanceof IntegerConstant) {
              // The mirrored case, for example 1 - t1, becomes 1 - x.
              newExpr = new BinaryOperatorExpression(oper,
                  new ISimpleExpression[] {aValues[0], cast1.getValues()[0]});
            }
            else {
              // Any other operand shape, such as two variables, leaves the chain unchanged.
              continue;
            }

            // Create new element for the replacement.
            Definition newElement = new Definition(elem3.getSourceLocation(), elem3.getDefinedVariable(), newExpr, UCfeFlags.testFlag(elem3,
                UCfeFlags.DECLARATION), false, ((ControlFlowElement) elem3).getChangeableBlock());

            //cross out the original elements from graph
            replaceGraphElement(graph, (ControlFlowElement) elem2, newElement);
            //copy flags from binary2 element to the new element but not the flag already passed to the constructor above
            newElement.setFlags(newElement.getFlags() |
              (elem2.getFlags() & ~UCfeFlags.DECLARATION));
            //try to delete all 3 references and process one reference copied to next variable
            try {
              // After the middle element is replaced, dropping the first cast and the final cast
              // leaves predecessor -> newElement -> successor.
              removeCfe(graph, (ControlFlowElement) elem1);
              removeCfe(graph, (ControlFlowElement) elem3);
            }
            catch (CfeRemovalException e) {
              // If either removal fails, the new element already stands in the graph and the
              // warning is the only trace.
              Logger.INSTANCE.warn(e.getMessage());
            }
          }
        }
      }
    }
  }

  /**
   * Walks forward breadth-first from an element without predecessors, stopping at any successor
   * that a switch statement outside the walk also reaches, such as a case entry. It returns the
   * walked elements only if at least one such case entry was met, all of them belong to one
   * switch, and none of the walked elements is reachable from that switch. Otherwise it returns
   * null.
   */
  private static Set<IControlFlowElement> getElementsBeforeSwitchCases(IRWCfg graph,
                                                                       IControlFlowElement element) {
    Set<IControlFlowElement> visited = new LinkedHashSet<IControlFlowElement>();
    visited.add(element);

    Queue<IControlFlowElement> queue = new LinkedList<IControlFlowElement>();
    queue.add(element);

    // ret records whether any case entry was met; without one, the chain does not flow into a
    // switch.
    boolean ret = false;
    ISwitchStatement switchStatement = null;
    while (!queue.isEmpty()) {
      IControlFlowElement act = queue.remove();
      for (IControlFlowElement next : act.getPossibleNextFlowElements()) {
        boolean isSwitchCase = false;
        for (IControlFlowElement prev : next.getPreviousFlowElements()) {
          // A predecessor that is a switch and was not walked marks next as a case entry of that
          // switch.
          if ((prev instanceof ISwitchStatement) && !visited.contains(prev)) {
            isSwitchCase = true;
            // Entries belonging to two different switches abort the whole search.
            if (switchStatement != null && !switchStatement.equals(prev)) {
              // different switch statements are not supported
              return null;
            }
            switchStatement = (ISwitchStatement) prev;
          }
        }
        // Case entries are neither collected nor expanded, so the walk ends there; the add check
        // keeps loops from being revisited.
        if (!isSwitchCase) {
          if (visited.add(next)) {
            queue.add(next);
          }
        }
        ret |= isSwitchCase;
      }
    }
    // A chain that never reaches a switch case is not handled here.
    if (!ret) {
      return null;
    }

    // move the starting element to the end of the iteration order
    visited.remove(element);
    visited.add(element);

    // The breadth-first tree from the switch gives every element the switch can reach.
    Set<IControlFlowElement> reachable = new HashSet<IControlFlowElement>();
    UCfg.buildBreadthFirstSearchTree(switchStatement, reachable);
    // If the switch can reach any collected element, that element is live code and nothing is
    // returned.
    if (Collections.disjoint(visited, reachable)) {
      return visited;
    }
    return null;
  }

  /**
   * Removes chains of elements that have no predecessor, are not the leader and are not scope
   * ends, and that only flow into the cases of one switch that cannot reach them. Each element of
   * such a chain is removed in the order the search returned, with the starting element last.
   */
  public static void removeElementsBeforeSwitchCases(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if ((cfe.getPreviousFlowElements().length == 0) && !cfe.equals(graph.getLeader()) &&
        !(cfe instanceof IScopeEnd)) {
        Set<IControlFlowElement> visited = getElementsBeforeSwitchCases(graph, cfe);
        if (visited != null) {
          for (IControlFlowElement element : visited) {
            try {
              removeCfe(graph, (ControlFlowElement) element);
            }
            catch (CfeRemovalException e) {
              // A failed removal is logged and the remaining elements of the chain are still
              // tried.
              Logger.INSTANCE.warn(e);
            }
          }
        }
      }
    }
  }

  /**
   * Removes the ScopeEnd elements of all the empty scopes in the sub CFG.
   * The ScopeEnd must be the only element in its block.
   *
   * @param subCfg
   * @throws IllegalStateException
   *         In case the ScopeEnd element has previous or next elements that lay in
   *         the same block with the ScopeEnd
   */
  public static void removeEmptyScopeBlocks(IRWCfg subCfg) {
    // Iterates in forward order over the whole sub graph.
    FlowGraphIterator iterator = SequentialFlowGraphIterator.forwardIterator(subCfg);
    while (iterator.hasNext()) {
      Object cfgElement = iterator.next();
      if (cfgElement instanceof ScopeEnd) {
        ScopeEnd endElement = (ScopeEnd) cfgElement;
        // Only processing only the empty scope blocks.
        if (endElement.getScope().getMembers().length>0) {
          continue;
        }

        // Removal below rewrites block boundaries, which is only consistent when the ScopeEnd is
        // alone in its block.
        if (!UExceptionBlock.isTheOnlyElementInBlock(endElement)) {
          throw new IllegalStateException("Some previous or next for the ScopeEnd element is in the same block with it.");
        }

        // Removing the element altogether.
        removeScopeEnd(subCfg, endElement);
      }
    }
  }

  /**
   * For each definition that allocates with NEW inside a try block that can catch an allocation
   * failure, an if on an unknown boolean is inserted in front of it. The then branch is the
   * original definition; the else branch is a new ThrowStatement that throws an unknown value of
   * the caught type. Matches are gathered first, so the graph is not changed while it is being
   * iterated.
   */
  public static void addThrowStatementForAllocationOperations(IRWCfg subCfg) {
    // A LinkedHashMap keeps the matches in graph iteration order, so insertions happen in that
    // order.
    Map<IControlFlowElement, IModelGeneralType> matchingElements = new LinkedHashMap<IControlFlowElement, IModelGeneralType>();
    for (IControlFlowElement element : subCfg) {
      IModelGeneralType thrownType = isDefinitionWithAllocationWhichCanThrowAndCatch(element);
      if (thrownType != null) {
        matchingElements.put(element, thrownType);
      }
    }

    for (Map.Entry<IControlFlowElement, IModelGeneralType> entry : matchingElements.entrySet()) {
      // The cast holds for the Definition elements built in this package, although the matcher
      // only checks for ISingleDefinition.
      Definition definition = (Definition) entry.getKey();
      // If allocation operation possibly throws exception
      // then false flow is to a new CFE: Throw statement
      UnknownTypedValue unknown = new UnknownTypedValue(definition.getDefinedVariable().getType().getLanguageDialect().getPrimitiveBoolean());
      // The thrown value is unknown but has the caught type, so it flows to the matching catch
      // block.
      UnknownTypedValue thrown = new UnknownTypedValue(entry.getValue());
      ThrowStatement throwStatement = new ThrowStatement(definition.getSourceLocation(), thrown, definition.getChangeableBlock());

      // Rearrange elements to insert if statement before definition
      IControlFlowElement[] definitionPrev = new IControlFlowElement[definition.getPreviousFlowElements().length];
      // The predecessors are copied before the definition's list is overwritten below, so they can
      // still be redirected to the new if.
      System.arraycopy(definition.getPreviousFlowElements(), 0, definitionPrev, 0, definitionPrev.length);
      // The if has no source location and sits in the same block as the definition.
      IfStatement ifStatement = new IfStatement(null, unknown, definition.getChangeableBlock(), definition,
          throwStatement);

      throwStatement.setPreviousFlowElements(new IControlFlowElement[] {ifStatement});
      ifStatement.setPreviousFlowElements(definitionPrev);
      // Each former predecessor now leads to the if instead of to the definition.
      for (IControlFlowElement previous : definitionPrev) {
        ((ControlFlowElement) previous).replaceNextFlowElement(definition, ifStatement);
      }
      definition.setPreviousFlowElements(new IControlFlowElement[] {ifStatement});
    }
  }

  /**
   * Returns a caught type when the element is a single definition whose right side is a NEW
   * allocation inside a try block. That try block, searched from the innermost outward, must have
   * a catch that is catch-all or catches std::bad_alloc or std::exception, ignoring reference and
   * const qualifiers. Otherwise it returns null.
   */
  private static IModelGeneralType isDefinitionWithAllocationWhichCanThrowAndCatch(IControlFlowElement element) {
    if (!(element instanceof ISingleDefinition)) {
      return null;
    }
    ISingleDefinition definition = (ISingleDefinition) element;
    IExpression rhs = definition.getDefiningExpression();
    // Only the NEW operator qualifies, not every AllocationExpression.
    if (rhs instanceof AllocationExpression && Operator.NEW.equals(((AllocationExpression) rhs).getOperator())) {
      IExceptionBlock block = element.getContainingBlock();
      while (block != null) {
        if (block instanceof ITryBlock) {
          ITryBlock tryBlock = (ITryBlock) block;
          ICatchBlock[] catchBlocks = tryBlock.getCatchBlocks();
          for (ICatchBlock catchBlock : catchBlocks) {
            // A catch-all block is matched only through an entry in its caught-type list, because
            // the test sits inside this loop.
            for (IModelGeneralType caughtType : catchBlock.getCaughtTypes()) {
              caughtType = UModelGeneralType.stripRefAndConst(caughtType);
              if (catchBlock.isCatchAll() ||
                ("std::bad_alloc".equals(caughtType.getName())) ||
                ("std::exception".equals(caughtType.getName())))
                return caughtType;
            }
          }
        }
        // Moves outward through enclosing blocks, so the innermost matching handler wins.
        block = block.getContainingBlock();
      }
    }
    return null;
  }

  /**
   * Removes the given ScopeEnd element if it resides in a finally block and turns
   * the associated try and finally blocks into normal ones.
   * Returns true if removal was successful and false otherwise.
   *
   * @param subCfg
   * @param scopeEnd
   */
  public static boolean removeScopeEnd(IRWCfg subCfg, ScopeEnd scopeEnd) {
    // Basically, we should check if we are inside a finally-block.
    ChangeableBlock finallyBlockToDelete = scopeEnd.getChangeableBlock();

    // Only a ScopeEnd whose block is a finally block can be removed this way.
    IExceptionBlock exceptionBlock = finallyBlockToDelete.getExceptionBlock();
    if (!(exceptionBlock instanceof FinallyBlock)) {
      return false;
    }
    FinallyBlock finallyBlock = (FinallyBlock) exceptionBlock;

    TryBlock tryBlock = (TryBlock) finallyBlock.getTryBlock();
    ChangeableBlock scopeBlockToDelete = tryBlock.getLeader().getChangeableBlock();
    // Walks outward from the try leader's block to the block that carries the try itself; that
    // block will be turned back into a normal one.
    while (scopeBlockToDelete != null && scopeBlockToDelete.getExceptionBlock() != tryBlock) {
      scopeBlockToDelete = scopeBlockToDelete.getContainingBlock();
    }
    if (scopeBlockToDelete == null) {
      // If no such block exists, nothing is changed and false is returned.
      return false;
    }

    // Now, removing the scope end element.
    try {
      // The element is removed before any block is changed, so a failed removal leaves the blocks
      // as they were.
      removeCfe(subCfg, scopeEnd);
    }
    catch (CfeRemovalException e) {
      Logger.INSTANCE.warn(e);
      return false;
    }

    // If everything went ok, marking the scope as unused.
    ChangeableLocalScope scope = (ChangeableLocalScope) scopeEnd.getScope();
    // The scope is marked unused only after the element is actually gone.
    scope.setUnused();

    // Changing the type of the blocks into the normal ones.
    scopeBlockToDelete.removeExceptionBlock();
    // Both the try-carrying block and the finally block lose their exception-block role, so the
    // try/finally pair disappears together.
    finallyBlockToDelete.removeExceptionBlock();
    return true;
  }

  /**
   * Sets the successor of each JumpInFlow to its recorded jump target. Elements without a target
   * keep their current successor.
   */
  public static void updateJumpInFlows(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (!(cfe instanceof JumpInFlow)) {
        continue;
      }

      JumpInFlow jumpInFlow = (JumpInFlow) cfe;
      if (jumpInFlow.getJumpElement() != null) {
        // Update to point to jump location.
        jumpInFlow.setNextFlowElement(jumpInFlow.getJumpElement());
      }
    }
  }

  /**
   * Removes NoOp elements that carry no structure. It keeps block leaders and terminals, NoOps
   * whose source line differs from their neighbours in both directions, and NoOps with additional
   * accessed values. It also keeps a NoOp that is a whole branch of a non-loop if and leads
   * straight to the other branch, and NoOps that shape switch cases. Removal failures are logged
   * only at debug level.
   */
  public static void removeNoOps(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (!(cfe instanceof NoOp) || UExceptionBlock.isBlockLeaderOrTerminal(cfe)) {
        continue;
      }

      NoOp noOp = (NoOp) cfe;
      // Grab the element we'll reposition the previous elements to.
      IControlFlowElement nextFlowElement = noOp.getNextFlowElement();

      // Don't remove NoOp if it has some important range defined:
      // - some CFE with no source location testing this
      // - some accessed value exists
      if (hasImportantSourceRange(noOp) || noOp.getAdditionalAccessedValues().length > 0) {
        continue;
      }

      IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();
      // Only the first IfStatement among the predecessors is examined; a loop-condition if is
      // never treated as simple.
      boolean isSimpleIfStatement = false;
      IControlFlowElement previousElement = null;
      for (int i = 0; i < aPreviousCfes.length; i++) {
        previousElement = aPreviousCfes[i];
        if (previousElement instanceof IfStatement) {
          isSimpleIfStatement =
            !UCfeFlags.testFlag(previousElement, UCfeFlags.LOOP_CONDITION);
          break;
        }
      }
      // previousElement may be set to a non-if predecessor, so the flag is what proves an if was
      // found.
      if ((previousElement != null) && isSimpleIfStatement) {
        IControlFlowElement thenElem = ((IfStatement) previousElement).getThenFlowElement();
        IControlFlowElement elseElem = ((IfStatement) previousElement).getElseFlowElement();

        IControlFlowElement[] nextElems = cfe.getPossibleNextFlowElements();

        // For "if (c) {}" the then branch is a NoOp whose successor is the else element; removing
        // it would make both branches the same element. A NoOp with no successor after such an if
        // is kept too.
        if ((nextElems.length == 0) ||
          (cfe.equals(thenElem) && nextElems[0].equals(elseElem)) ||
          (cfe.equals(elseElem) && nextElems[0].equals(thenElem))) {
          // Keep the NoOp forming a whole branch of the "if" statement that leads directly
          // to the other branch, otherwise both branches would point to the same element.
          continue;
        }
      }

      // Ignore NoOps used to correctly represent "switch-case" code
      SwitchStatement switchStatement = null;
      // Only the first SwitchStatement predecessor is considered.
      for (int i = 0; i < aPreviousCfes.length; i++) {
        if (aPreviousCfes[i] instanceof SwitchStatement) {
          switchStatement = (SwitchStatement) aPreviousCfes[i];
          break;
        }
      }

      // The NoOp is kept when it leads to the default element or to an element without the
      // INSIDE_SWITCH_FLAGS marker, or when its successor leads a case clause.
      if (switchStatement != null &&
          (nextFlowElement == switchStatement.getDefaultFlowElement() ||
              !UCfeFlags.testFlag(nextFlowElement, UCfeFlags.INSIDE_SWITCH_FLAGS) ||
              UControlFlowElement.isCaseClauseLeader(switchStatement, nextFlowElement))) {
        // Don't remove necessary NoOp elements. In the example below NoOp is needed
        // to make sure that "case 1" is really the leader of the clause.
        //
        // switch(i) {       ===>   SWITCH-STATEMENT  ===>  NOOP
        // case 0 :          ===>   CASE(0)-FLOW      ===>  ...
        //   foo();          ===>   FOO()                   ...
        // case 1 :          ===>   CASE(1)-FLOW
        //   bar();          ===>   BAR()                   ....
        // }                 ===>   NOOP
      }
      else {
        try {
          // All other NoOps are spliced out, joining their predecessors to their successor.
          removeCfe(graph, (ControlFlowElement) cfe);
        }
        catch (CfeRemovalException e) {
          Logger.INSTANCE.debug("NoOp can't be removed");
        }
      }
    }
  }

  /**
   * Clears the INSIDE_SWITCH_FLAGS marker from every element. removeNoOps reads that marker, so
   * clearing it first would change which NoOps are kept.
   */
  public static void removeTemporaryFlags(IRWCfg graph) {
    for (IControlFlowElement cfe : graph) {
      if (UCfeFlags.testFlag(cfe, UCfeFlags.INSIDE_SWITCH_FLAGS)) {
        UCfeFlags.setFlag((ControlFlowElement) cfe, UCfeFlags.INSIDE_SWITCH_FLAGS,
            false);
      }
    }
  }

  /**
   * Unlinks one element and reconnects its neighbours. If the element is a terminal of its block,
   * addTerminalReplacements first makes its predecessors terminals; when that is refused, the
   * method returns without removing anything or throwing. A terminal is removed by clearing its
   * predecessors' successors. Otherwise each predecessor is joined to each successor. Finally the
   * leader and terminal entries of the graph and of every enclosing block are updated. For
   * example, A -> X -> B becomes A -> B.
   */
  public static void removeCfe(IRWCfg graph, ControlFlowElement cfe) throws CfeRemovalException {
    if (!addTerminalReplacements(cfe)) {
      return;
    }

    IControlFlowElement[] aNextCfes = cfe.getPossibleNextFlowElements();

    // Only one next element allowed for leader.
    if ((cfe == graph.getLeader()) && (aNextCfes.length > 1)) {
      // A leader with several successors is rejected, because only a single successor can take
      // over as leader.
      throw new CfeRemovalException(
          "Can't remove leader '" + cfe + "' because it has several next elements.");
    }

    IControlFlowElement[] aPreviousCfes = cfe.getPreviousFlowElements();

    // Without successors the element is a terminal, and its predecessors become the new terminals.
    if (aNextCfes.length == 0) {// This cfe is a terminal
      for (int i = 0; i < aPreviousCfes.length; i++) {
        IControlFlowElement previousCfe = aPreviousCfes[i];
        // All predecessors are checked before any is changed, so a rejection leaves the graph
        // untouched.
        if (!(previousCfe instanceof SimpleFlowElement)) {
          throw new CfeRemovalException(
              "Can't remove element '" + cfe + "' because previous element '" + previousCfe +
                  "' is not simple one.");
        }
      }
      for (int i = 0; i < aPreviousCfes.length; i++) {
        ((SimpleFlowElement) aPreviousCfes[i]).setNextFlowElement(null);
      }

      // Remove this from the list of the terminals.
      removeFromTerminals(graph, cfe, aPreviousCfes);
    }
    else {
      // Make previous cfe -> next cfe.
      boolean noPreviousElements = aPreviousCfes.length == 0;
      for (int j = 0; j < aNextCfes.length; j++) {
        ControlFlowElement nextCfe = (ControlFlowElement) aNextCfes[j];
        // An element without predecessors is simply dropped from its successors' predecessor
        // lists.
        if (noPreviousElements) {
          // The removed element has no previous elements, so the next one is just
          // disconnected from it.
          nextCfe.removePreviousElement(cfe);
        }

        for (int i = 0; i < aPreviousCfes.length; i++) {
          // Each predecessor-successor pair is joined, so an element with two predecessors and one
          // successor gives that successor both predecessors.
          removeCfe((ControlFlowElement) aPreviousCfes[i], cfe, nextCfe);
        }
      }
    }

    // Update leaders.
    removeLeader(graph, cfe, aNextCfes);
    // Each enclosing block that is itself a graph may also list the element as leader or terminal,
    // so those lists are fixed too.
    for (ChangeableBlock changeableBlock = cfe.getChangeableBlock(); changeableBlock != null;
      changeableBlock = changeableBlock.getContainingBlock()) {
      IRWCfg containingBlock = (IRWCfg) changeableBlock.getExceptionBlock();

      if (containingBlock != null) {
        removeLeader(containingBlock, cfe, aNextCfes);
        containingBlock.getTerminalsCollection().remove(cfe);
      }
    }

  }

  /**
   * Puts replacingElement exactly where originalElement was. It takes over the same predecessors
   * and, for a simple original, the same successor. The neighbours are relinked, and the
   * replacement gets the same block and loop descriptor. It also replaces the original in the
   * leader and terminals of the enclosing graph blocks and of the graph. A non-simple original
   * contributes no successor.
   */
  public static void replaceGraphElement(IRWCfg graph,
                                         ControlFlowElement originalElement,
                                         SimpleFlowElement replacingElement) {
    ChangeableBlock changeableBlock = originalElement.getChangeableBlock();

    // Retrieve the previous and next elements.
    ControlFlowElement nextElement = null;
    if (originalElement instanceof SimpleFlowElement) {
      nextElement = (ControlFlowElement) ((SimpleFlowElement) originalElement).getNextFlowElement();
    }
    IControlFlowElement[] previousElements = originalElement.getPreviousFlowElements();

    // Change references.
    replacingElement.setNextFlowElement(nextElement);
    replacingElement.setPreviousFlowElements(previousElements);
    if (nextElement != null) {
      nextElement.replacePreviousElement(originalElement, replacingElement);
    }
    for (int i = 0; i < previousElements.length; i++) {
      ((ControlFlowElement) previousElements[i]).replaceNextFlowElement(originalElement,
          replacingElement);
    }

    // Changing the block for the expression.
    replacingElement.setChangeableBlock(changeableBlock);

    // Changing all the references in the leaders and terminals collections.
    ChangeableBlock block = changeableBlock;
    // Climbs enclosing blocks while each one is a graph; the first block whose exception block is
    // not a graph ends the climb.
    while (block.getExceptionBlock() instanceof IRWCfg) {
      replaceInLeaderAndTerminals(((IRWCfg) block.getExceptionBlock()), originalElement,
          replacingElement);
      block = block.getContainingBlock();
    }
    // The top-level graph is updated separately, since it need not be one of the enclosing blocks.
    replaceInLeaderAndTerminals(graph, originalElement, replacingElement);

    // Changing the loop descriptor.
    replacingElement.setLoopDescriptor(originalElement.getLoopDescriptor());
  }

  /**
   * Two locations match when they name the same file and the same start line; columns and end
   * lines are ignored, and a missing location never matches.
   */
  private static boolean areReferringToSame(SourceLocation sourceLocation1,
                                            SourceLocation sourceLocation2) {
    if ((sourceLocation1 == null) || (sourceLocation2 == null)) {
      return false;
    }

    return sourceLocation1.getFile().equals(sourceLocation2.getFile()) &&
      (sourceLocation1.getStartLine() == sourceLocation2.getStartLine());
  }

  private static boolean hasImportantSourceRange(ISimpleFlowElement cfe) {
    // An element without location info has no important range.
    SourceLocation elementLocation = cfe.getSourceLocation();
    if (elementLocation == null) {
      return false;
    }

    // Checking the following and preceding elements.
    if (importantSourceRangeEquals(cfe, elementLocation, ForwardCfeIterationDirection.INSTANCE)) {
      return false;
    }
    if (importantSourceRangeEquals(cfe, elementLocation, BackwardCfeIterationDirection.INSTANCE)) {
      return false;
    }

    // NoOp with right source line
    return true;
  }

  /**
   * True when every path in the given direction reaches a located element on the same line as
   * sourceLocation, or reaches no located element at all. Unlocated elements are skipped by
   * recursing through them. An element with no following elements yields true.
   */
  private static boolean importantSourceRangeEquals(IControlFlowElement cfe,
                                                    SourceLocation sourceLocation,
                                                    ICfeIterationDirection direction) {
    for (IControlFlowElement followingCfe : direction.getFollowingElements(cfe)) {
      SourceLocation followingSourceLocation = followingCfe.getSourceLocation();

      if (followingSourceLocation != null) {
        // The first following element with a location must refer to the same line.
        if (!areReferringToSame(sourceLocation, followingSourceLocation)) {
          return false;
        }
      }
      else if (!importantSourceRangeEquals(followingCfe, sourceLocation, direction)) {
        return false;
      }
    }

    return true;
  }

  /**
   * The new element enters the terminals only when the old one was actually listed there.
   */
  private static void replaceInLeaderAndTerminals(IRWCfg graph,
                                                  IControlFlowElement oldElement,
                                                  SimpleFlowElement newElement) {
    if (graph.getLeader() == oldElement) {
      graph.setLeader(newElement);
    }

    Collection<IPossibleTerminal> terminals = graph.getTerminalsCollection();
    if (terminals.remove(oldElement)) {
      terminals.add(newElement);
    }
  }

  /**
   * Ensures that all terminal elements in block will be replaced by their previous elements.
   *
   * @param possibleTerminal control flow element to be removed
   * @return true if terminal elements added successfully
   */
  private static boolean addTerminalReplacements(IControlFlowElement possibleTerminal) {
    // Only a terminal of its containing block needs replacements, and only if it is not alone in
    // that block.
    IExceptionBlock containingBlock = possibleTerminal.getContainingBlock();
    if ((containingBlock != null) &&
        UExceptionBlock.isBlockTerminal(possibleTerminal, containingBlock)) {
      // Check that it is not the only element in block
      if (!UExceptionBlock.isTheOnlyElementInBlock(possibleTerminal)) {
        IControlFlowElement[] previousElements = possibleTerminal.getPreviousFlowElements();
        int length = previousElements.length;
        for (int i = 0; i < length; i++) {
          // Every predecessor must be able to act as a terminal; otherwise false is returned
          // before any terminal is added, and removeCfe then leaves the element in place.
          if (!(previousElements[i] instanceof IPossibleTerminal)) {
            Logger.INSTANCE.warn(
                "Can't remove element because it is a terminal and one of it's previous elements is not IPossibleTerminal.");
            return false;
          }
        }
        // The predecessors are registered as terminals in this block and in each enclosing block
        // for which the element is still a terminal.
        do {
          for (int i = 0; i < length; i++) {
            IControlFlowElement previousElement = previousElements[i];
            if (!UExceptionBlock.contains(containingBlock, previousElement)) {
              // This is an unchecked exception, so the callers' CfeRemovalException handlers do
              // not catch it.
              throw new java.lang.IllegalStateException(
                  "Can't add element as a terminal to the block: the element is not contained by this block.");
            }
            ((IRWCfg) containingBlock).addTerminal((IPossibleTerminal) previousElement);
          }
          containingBlock = containingBlock.getContainingBlock();
        }
        while ((containingBlock != null) &&
            UExceptionBlock.isBlockTerminal(possibleTerminal, containingBlock));
      }
    }
    return true;
  }

  /**
   * Replaces a removed terminal with those of its predecessors that can be terminals.
   */
  private static void removeFromTerminals(IRWCfg graph,
                                          ControlFlowElement cfe,
                                          IControlFlowElement[] aPreviousCfes) {
    Collection<IPossibleTerminal> terminals = graph.getTerminalsCollection();
    terminals.remove(cfe);
    for (int i = 0; i < aPreviousCfes.length; i++) {
      if (aPreviousCfes[i] instanceof IPossibleTerminal) {
        terminals.add((IPossibleTerminal) aPreviousCfes[i]);
      }
    }
  }

  /**
   * Accepts a null graph. A leader with several successors is left unchanged here, since only the
   * caller's own graph rejects that case.
   */
  private static void removeLeader(IRWCfg graph,
                                   ControlFlowElement cfe,
                                   IControlFlowElement[] aNextCfes) {
    if ((graph != null) && (cfe == graph.getLeader())) {
      if (aNextCfes.length == 0) {
        graph.setLeader(null);
      }
      else if (aNextCfes.length == 1) {
        ControlFlowElement nextCfe = (ControlFlowElement) aNextCfes[0];
        nextCfe.removePreviousElement(cfe);
        graph.setLeader(nextCfe);
      }
    }
  }

  /**
   * Joins one predecessor-successor pair around cfe, updating both ends' links.
   */
  private static void removeCfe(ControlFlowElement previousCfe,
                                ControlFlowElement cfe,
                                ControlFlowElement nextCfe) {
    nextCfe.replacePreviousElement(cfe, previousCfe);
    previousCfe.replaceNextFlowElement(cfe, nextCfe);
  }

  /**
   * Replaces one occurrence of a temporary inside a Definition, ThrowStatement or ReturnStatement
   * with newExpression. A typed replacement must have a binary-equal type to the temporary, or
   * nothing happens. Other element kinds, such as if statements or method calls, always return
   * false.
   */
  static boolean substituteTmpVariable(ControlFlowElement cfe,
                                       TemporaryVariable tmpVariable,
                                       IExpression newExpression) {
    if (newExpression instanceof ITyped) {
      IModelGeneralType expressionType = tmpVariable.getType();
      IModelGeneralType newType = ((ITyped) newExpression).getType();
      if (!UModelGeneralType.binaryEqualTypes(expressionType, newType)) {
        return false;
      }
    }
    if (cfe instanceof Definition) {
      if (substituteDefinition(((Definition) cfe), tmpVariable, newExpression)) {
        return true;
      }
    }
    if (cfe instanceof ControlFlowTerminalStatement) {
      if (substituteTerminalStatement(((ControlFlowTerminalStatement) cfe), tmpVariable,
          newExpression)) {
        return true;
      }
    }
    return false;
  }

  /**
   * A terminal without a result value gives false. A result that is the temporary itself is
   * replaced whole; otherwise the search goes into a pointer or array access.
   */
  private static boolean substituteTerminalStatement(ControlFlowTerminalStatement terminal,
                                                     IExpression oldExpression,
                                                     IExpression newExpression) {
    ISimpleExpression resultExpression = getResultExpression(terminal);
    if (resultExpression == null) {
      return false;
    }

    // Identity comparison: only the same expression object counts as the temporary.
    if (newExpression instanceof ISimpleExpression && resultExpression == oldExpression) {
      return setResultExpression(terminal, (ISimpleExpression) newExpression);
    }

    return substituteSimpleExpression(resultExpression, oldExpression, newExpression);
  }

  /**
   * Any terminal that is not a ThrowStatement must be a ReturnStatement, or the cast fails.
   */
  private static ISimpleExpression getResultExpression(ControlFlowTerminalStatement terminal) {
    if (terminal instanceof ThrowStatement) {
      return ((ThrowStatement) terminal).getThrownValue();
    }
    else {
      // it is ReturnStatement
      return ((ReturnStatement) terminal).getReturnedValue();
    }
  }

  private static boolean setResultExpression(ControlFlowTerminalStatement terminal,
                                             ISimpleExpression expression) {
    // A thrown value must be typed, so an untyped replacement is refused with false.
    if (terminal instanceof ThrowStatement) {
      if (!(expression instanceof ITyped)) {
        return false;
      }
      else {
        ((ThrowStatement) terminal).setThrownValue((ITyped) expression);
      }
    }
    else {
      // it is ReturnStatement
      ((ReturnStatement) terminal).setReturnedValue(expression);
    }
    return true;
  }

  /**
   * Tries, in order, the whole right side, a pointer or array access on the right side, each
   * operand of an operator expression, and finally the defined variable, for example *t = ...
   * becoming *p = .... Only the first match is replaced. For x = t + 1 with t replaced by y,
   * operand zero changes and the definition reads x = y + 1.
   */
  private static boolean substituteDefinition(Definition definition,
                                              IExpression oldExpression,
                                              IExpression newExpression) {
    IExpression definingExpression = definition.getDefiningExpression();
    if (definingExpression == oldExpression) {
      definition.setDefiningExpression(newExpression);
      return true;
    }
    if (definingExpression instanceof SimpleExpression) {
      if (substituteSimpleExpression((SimpleExpression) definingExpression, oldExpression,
          newExpression)) {
        return true;
      }
    }
    if (definingExpression instanceof OperatorExpression) {
      OperatorExpression operatorExpression = (OperatorExpression) definingExpression;
      ISimpleExpression[] aOperands = operatorExpression.getValues();
      for (int i = 0; i < aOperands.length; i++) {
        ISimpleExpression operand = aOperands[i];
        if (newExpression instanceof ISimpleExpression && operand == oldExpression) {
          // The operand is written into the array returned by getValues.
          aOperands[i] = (SimpleExpression) newExpression;
          return true;
        }
        if (substituteSimpleExpression(operand, oldExpression, newExpression)) {
          return true;
        }
      }
    }
    ILValue definedVariable = definition.getDefinedVariable();
    return substituteSimpleExpression(definedVariable, oldExpression, newExpression);
  }

  /**
   * Only pointer dereferences and array element accesses are searched; any other simple expression
   * yields false.
   */
  private static boolean substituteSimpleExpression(ISimpleExpression simpleExpression,
                                                    IExpression oldExpression,
                                                    IExpression newExpression) {
    if (simpleExpression instanceof PointerDeref) {
      if (substitutePointerDeref((PointerDeref) simpleExpression, oldExpression, newExpression)) {
        return true;
      }
    }
    if (simpleExpression instanceof ArrayElementAccess) {
      if (substituteArrayElementAccess((ArrayElementAccess) simpleExpression, oldExpression,
          newExpression)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the index is searched, not the array operand, and the replacement must be typed to serve
   * as an index.
   */
  private static boolean substituteArrayElementAccess(ArrayElementAccess element,
                                                      IExpression oldExpression,
                                                      IExpression newExpression) {
    if (!(newExpression instanceof ITyped)) {
      return false;
    }

    ITyped index = element.getIndex();
    if (index == oldExpression) {
      element.setIndex((ITyped) newExpression);
      return true;
    }
    // Recursion handles nested cases such as a[*t].
    return substituteSimpleExpression(index, oldExpression, newExpression);
  }

  private static boolean substitutePointerDeref(PointerDeref pointerDeref,
                                                IExpression oldExpression,
                                                IExpression newExpression) {
    // A pointer must be an lvalue, so other replacements are refused.
    if (!(newExpression instanceof ILValue)) {
      return false;
    }

    ILValue pointer = pointerDeref.getPointer();
    if (pointer == oldExpression) {
      pointerDeref.setPointer((ILValue) newExpression);
      return true;
    }
    // Recursion handles nested dereferences such as **t.
    return substituteSimpleExpression(pointer, oldExpression, newExpression);
  }

  /**
   * Checked exception that removeCfe throws when an element cannot be unlinked; the passes in this
   * class log it and continue.
   */
  public static class CfeRemovalException extends Exception {
    private static final long serialVersionUID = -9187791803961750380L;

    public CfeRemovalException(String sMessage) {
      super(sMessage);
    }

    public CfeRemovalException(LanguageModelException cause) {
      super(cause);
    }
  }

  /**
   * Removes the graph's only terminal when it is a ReturnStatement with no source location and no
   * returned value, and it is not also the leader. removeCfe then makes its predecessors the
   * terminals.
   */
  public static void removeRedundantReturnStatement(IRWCfg subCfg) {
    IPossibleTerminal[] aTerminals = subCfg.getTerminals();
    if (aTerminals.length == 1) {
      IPossibleTerminal terminal = aTerminals[0];
      if (terminal instanceof ReturnStatement) {
        ReturnStatement returnStatement = (ReturnStatement) terminal;
        if ((returnStatement.getSourceLocation() == null) &&
          (returnStatement.getReturnedValue() == null) &&
          (returnStatement != subCfg.getLeader())) {
          try {
            removeCfe(subCfg, returnStatement);
          }
          catch (CfeRemovalException e) {
            Logger.INSTANCE.warn(e);
          }
        }
      }
    }
  }

  /**
   * Reorders each multi-element predecessor list by ascending distance, computed in the forward
   * direction.
   */
  public static void sortPreviousElements(ICfg subCfg) {
    sortElements(subCfg, false);
  }

  /**
   * Reorders the terminal collection by ascending forward distance; a graph without a leader is
   * left as it is.
   */
  public static void sortTerminals(IRWCfg subCfg) {
    if (subCfg.getLeader() == null) {
      return;
    }

    CfgShortestWeightPathFinder pathFinder = CfgShortestWeightPathFinder.getShortestDistanceProvider(subCfg,
        ForwardCfeIterationDirection.INSTANCE, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);

    Collection<IPossibleTerminal> terminals = subCfg.getTerminalsCollection();
    sortElementsByDistance(terminals, pathFinder);
  }

  /**
   * Reorders each multi-element successor list by ascending distance, computed in the backward
   * direction.
   */
  public static void sortNextFlowElements(ICfg subCfg) {
    sortElements(subCfg, true);
  }

  /**
   * Walks backward from the first terminal, following only the first predecessor at each step, and
   * returns the first Definition of the variable it meets. It returns null when the walk reaches
   * an element without predecessors, or when the graph has no terminals. Definitions on other
   * paths are not seen.
   */
  public static Definition findDefinition(IRWCfg subCfg, TemporaryVariable definedVariable) {
    for (IControlFlowElement[] elements = subCfg.getTerminals(); elements.length != 0;) {
      IControlFlowElement element = elements[0];
      if (element instanceof Definition) {
        Definition definition = (Definition) element;
        if (definedVariable.equals(definition.getDefinedVariable())) {
          return definition;
        }
      }
      elements = element.getPreviousFlowElements();
    }
    return null;
  }

  /**
   * The collection is sorted through an array and then refilled in ascending distance order.
   * Arrays.sort on objects is stable, so terminals at equal distance keep their previous relative
   * order.
   */
  private static void sortElementsByDistance(Collection<IPossibleTerminal> collectionWithElements,
                                             CfgShortestWeightPathFinder pathFinder) {
    IPossibleTerminal[] elements =
      collectionWithElements.toArray(new IPossibleTerminal[collectionWithElements.size()]);
    Arrays.sort(elements, new CfeComparator(pathFinder));

    collectionWithElements.clear();

    for (int i = 0; i < elements.length; i++) {
      collectionWithElements.add(elements[i]);
    }
  }

  /**
   * Sorts each element's successor or predecessor list that has more than one entry, using
   * distances from the path finder in the direction that matches the list, and writes the sorted
   * array back.
   */
  private static void sortElements(ICfg subCfg, boolean sortNextElements) {
    if (subCfg.getLeader() == null) {
      return;
    }

    IControlFlowElement act;
    ICfeIterationDirection iterationDirection;
    if (sortNextElements) {
      // Successors are ranked by distances computed backward, predecessors by distances computed
      // forward.
      iterationDirection = BackwardCfeIterationDirection.INSTANCE;
    }
    else {
      iterationDirection = ForwardCfeIterationDirection.INSTANCE;
    }

    CfgShortestWeightPathFinder pathFinder = CfgShortestWeightPathFinder.getShortestDistanceProvider(subCfg,
        iterationDirection, CfgShortestWeightPathFinder.SCALES_HEAVY_CALLS);
    Iterator<IControlFlowElement> elements = subCfg.iterator();
    CfeComparator cfeComparator = new CfeComparator(pathFinder);
    IControlFlowElement[] nextElements;
    while (elements.hasNext()) {
      act = elements.next();
      nextElements = sortNextElements
          ? act.getPossibleNextFlowElements()
          : act.getPreviousFlowElements();
      if (nextElements.length > 1) {
        // Only lists with at least two entries are sorted and written back; shorter lists already
        // have a fixed order.
        Arrays.sort(nextElements, cfeComparator);
        if (sortNextElements) {
          ((ControlFlowElement) act).replaceNextFlowElements(nextElements);
        }
        else {
          act.setPreviousFlowElements(nextElements);
        }
      }
    }
  }

  /**
   * Meter timing removeRedundantTemporaryVariables, registered with the profiler under that method
   * name.
   */
  private static final PerformanceMeter _REMOVE_REDUNDANT_TMP_VARS =
      UProfiler.getMeter("USubCfg.removeRedundantTemporaryVariables");

  /**
   * Removes temporaries that are defined once and then read only by the very next element. The
   * read is replaced by the defining expression, a method call's result is routed straight into
   * the following target, or a &x followed by *t read is folded. State is kept per graph so
   * several passes share the set of removed elements.
   */
  private static class UnnecessaryTemporariesRemover {

    /**
     * Elements already removed in any pass; candidates and containers check it so they never touch
     * a removed definition.
     */
    private final Set<IControlFlowElement> _removedElements;
    private final IRWCfg _cfg;

    private UnnecessaryTemporariesRemover(IRWCfg cfg) {
      _removedElements = new HashSet<IControlFlowElement>();
      _cfg = cfg;
    }

    /**
     * Each pass gets a fresh forward iterator over the current graph; passes repeat while the last
     * one reported a removal.
     */
    public static void processCFG(IRWCfg subCfg) {
      UnnecessaryTemporariesRemover remover = new UnnecessaryTemporariesRemover(subCfg);
      while (remover.processCFEs(SequentialFlowGraphIterator.forwardIterator(subCfg))) {
        // repeat it while we found some
      }
    }

    /**
     * One forward pass. It records each live definition of a temporary that does not have full
     * scope life, together with that definition's successor. It reports every element that
     * mentions a recorded temporary to the temporary's container. At the end it tries removal for
     * each container in discovery order and returns whether any removal happened.
     */
    private boolean processCFEs(Iterator<IControlFlowElement> iterator) {
      LinkedList<CFEInfoContainer> processedElements = null;
      Map<TemporaryVariable, CFEInfoContainer> tempToContainerMap = null;
      boolean bResult = false;

      processedElements = new LinkedList<CFEInfoContainer>();
      tempToContainerMap = new HashMap<TemporaryVariable, CFEInfoContainer>();

      // We have to ensure our VERY datamodel specific hypothesis that there isn't definition for
      // one temporary variable appear between the definition of temporary variable and its
      // usage. I am going to forward search for definition and remember it, if I will hit
      // its definition I can safely change the reference to the defining expression instead
      // temporary variable. This analysis can't be made during CFG build.
      // There is one exception from this rule: releasing destructors (MethodCall with destructor)
      while (iterator.hasNext()) {
        IControlFlowElement element = iterator.next();
        // skip CFEs already deleted
        if (element instanceof IDefinitionCfe && !_removedElements.contains(element)) {

          ISingleDefinition definition = (ISingleDefinition) element;
          ILValue definedVariable = definition.getDefinedVariable();

          // Temporaries with full scope life are never candidates.
          if (definedVariable instanceof TemporaryVariable &&
            !((TemporaryVariable) definedVariable).hasFullScopeLife()) {

            CFEInfoContainer container =
              new CFEInfoContainer(definition, (ControlFlowElement) definition.getNextFlowElement(),
                  (TemporaryVariable) definedVariable);
            processedElements.add(container);
            // If a temporary is defined again, the map points to the newer container and the older
            // one receives no further notices.
            tempToContainerMap.put((TemporaryVariable) definedVariable, container);
          }
        }

        // now test dependencies of current cfe
        // to find out if processed element can be removed

        TempValuesCollector collector = new TempValuesCollector();
        // Gathers every temporary that the element defines or accesses, including those nested in
        // lvalues.
        collector.processCfe(element);

        for (TemporaryVariable temp : collector._temps) {
          if (tempToContainerMap.containsKey(temp)) {
            tempToContainerMap.get(temp).testDependencyFor(element);
          }
        }
      }
      // Removal is tried only after the whole pass, when each container has seen every use of its
      // temporary.
      for (CFEInfoContainer cfeInfoContainer : processedElements) {
        if (!_removedElements.contains(cfeInfoContainer._temporaryDefinition)) {
          bResult |= cfeInfoContainer.tryToRemoveDefinition();
        }
      }

      return bResult;
    }

    /**
     * Visitor that collects every TemporaryVariable among the lvalues it is shown; the set records
     * each temporary once.
     */
    private static class TempValuesCollector implements ILValueVisitor {
      private Set<TemporaryVariable> _temps = new HashSet<TemporaryVariable>();

      public void visit(ILValue value) {
        if (value instanceof TemporaryVariable) {
          _temps.add((TemporaryVariable) value);
        }
      }

      /**
       * Defined variables are visited as well, so a temporary used inside a target such as *t = x
       * counts as a use.
       */
      private void processCfe(IControlFlowElement element) {
        if (element instanceof IDefinition) {
          ILValue[] definedVariables = ((IDefinition) element).getDefinedVariables();
          for (int i = 0; i < definedVariables.length; i++) {
            definedVariables[i].visitAllLValues(this);
          }
        }
        ISimpleExpression[] accessedValues = element.getAccessedValues();
        for (int i = 0, length = accessedValues.length; i < length; i++) {
          accessedValues[i].visitAllLValues(this);
        }
      }
    }

    /**
     * Inner class so that removal can reach the enclosing remover's graph and removed set.
     */
    private class CFEInfoContainer {

      private final ISingleDefinition _temporaryDefinition;
      /**
       * A destructor call on the temporary; it is removed together with the definition.
       */
      private MethodCall _definedVariableDestructor;
      private final ControlFlowElement _nextCfe;
      private final TemporaryVariable _definedVariable;
      /**
       * Set when any element other than the definition, its successor or a destructor call
       * mentions the temporary.
       */
      private boolean _dependencyFound;

      public CFEInfoContainer(ISingleDefinition temporaryDefinition,
                              ControlFlowElement nextCfe,
                              TemporaryVariable definedVariable) {
        _definedVariableDestructor = null;
        _dependencyFound = false;
        _temporaryDefinition = temporaryDefinition;
        _nextCfe = nextCfe;
        _definedVariable = definedVariable;
      }

      /**
       * The definition itself and its direct successor are never counted as dependencies. A
       * destructor call never counts either, but one whose target object is this temporary is
       * remembered for removal. Any other mention makes removal impossible.
       */
      public void testDependencyFor(IControlFlowElement element) {
        if (element != _temporaryDefinition && element != _nextCfe) {
          boolean destructorIsProcessed = element instanceof MethodCall &&
            UFlags.isDestructor(((MethodCall) element).getTargetMethod().getFlags());
          if (destructorIsProcessed && ((MethodCall) element).getTargetObject() == _definedVariable) {
            _definedVariableDestructor = (MethodCall) element;
          }
          if (!destructorIsProcessed) {
            _dependencyFound = true;
          }
        }
      }

      /**
       * Requires a successor with this definition as its only predecessor. If the definition is a
       * method call and the successor is y = t with no other use, the call writes its result into
       * y and the y = t element is removed. If t = &x is followed by y = *t, the successor becomes
       * y = x. Otherwise t is substituted in the successor by its defining expression.
       */
      public boolean tryToRemoveDefinition() {
        IExpression expression = _temporaryDefinition.getDefiningExpression();
        // now try to do substitution or call instruction return value
        if (_nextCfe != null && _nextCfe.getPreviousFlowElements().length == 1) {
          if (_nextCfe instanceof Definition && _temporaryDefinition instanceof IMethodCall) {
            Definition followingDefinition = (Definition) _nextCfe;
            if (!_dependencyFound && _definedVariable.equals(followingDefinition.getDefiningExpression())) {
              ((MethodCall) _temporaryDefinition).setReturnedValueTarget(
                  followingDefinition.getDefinedVariable(),
                  UCfeFlags.testFlag(followingDefinition, UCfeFlags.DECLARATION),
                  followingDefinition.getSourceLocation());

              // Here the following definition y = t is removed, while the method call stays and
              // now defines y itself.
              removeVariableAndDefinition(_definedVariable, followingDefinition,
                  _definedVariableDestructor);
              return true;
            }
            // We cannot do any substitution anymore (and don't even want to try)
            return false;
          }
          if (!_dependencyFound) {
            // Folding &x then *t only applies when the successor is a Definition whose right side
            // dereferences this very temporary.
            if (_nextCfe instanceof Definition &&
              _temporaryDefinition.getDefiningExpression() instanceof UnaryOperatorExpression &&
              ((UnaryOperatorExpression) _temporaryDefinition.getDefiningExpression()).getOperator() ==
                UnaryOperator.ADDRESS) {
              Definition followingDefinition = ((Definition) _nextCfe);
              IExpression nextDefExpression = followingDefinition.getDefiningExpression();
              if (nextDefExpression instanceof PointerDeref &&
                ((PointerDeref) nextDefExpression).getPointer().equals(_definedVariable)) {
                UnaryOperatorExpression unaryExpression =
                  (UnaryOperatorExpression) _temporaryDefinition.getDefiningExpression();
                // The successor now reads the operand of the address-of directly.
                followingDefinition.setDefiningExpression(unaryExpression.getValues()[0]);
                removeVariableAndDefinition(_definedVariable, _temporaryDefinition,
                    _definedVariableDestructor);
                return true;
              }
            }
            // Substitution touches only the successor, which is valid because no other element
            // uses the temporary.
            if (substituteTmpVariable(_nextCfe, _definedVariable, expression)) {
              if (_nextCfe.getSourceLocation() == null) {
                // The successor takes the removed definition's location only when it has none of
                // its own.
                _nextCfe.setSourceLocation(_temporaryDefinition.getSourceLocation());
              }
              // copy appropriate flags
              _nextCfe.setFlags((_temporaryDefinition.getFlags() &
                  (UCfeFlags.COMPILER_GENERATED | UCfeFlags.L_FLAG_NO_DEREF)) |
                _nextCfe.getFlags());

              // A temporary whose next element just changed is handled by the next full pass of
              // processCFG, which sees every use.
              if (removeVariableAndDefinition(_definedVariable, _temporaryDefinition,
                  _definedVariableDestructor)) {
                return true;
              }
            }
          }
        }
        return false;
      }
    }

    /**
     * Detaches the temporary from its changeable scope, removes its defining element, and removes
     * any destructor call. A scope that cannot be changed gives false before anything is modified.
     */
    private boolean removeVariableAndDefinition(TemporaryVariable variable,
                                                IDefinitionCfe definition,
                                                MethodCall destructorCall) {
      if (!(variable.getScope() instanceof ChangeableLocalScope)) {
        return false;
      }
      ((ChangeableLocalScope) variable.getScope()).removeVariable(variable);
      variable.setScope(null);
      try {
        USubCfg.removeCfe(_cfg, (ControlFlowElement) definition);
        _removedElements.add(definition);
        if (destructorCall != null) {
          // The casts require the destructor call to sit in a finally block whose try block has a
          // leader.
          USubCfg.removeCfe(_cfg, destructorCall);
          ((TryBlock) ((FinallyBlock) destructorCall.getChangeableBlock().getExceptionBlock()).getTryBlock())
            .getLeader().getChangeableBlock().removeExceptionBlock();
          // Both removed elements are recorded so later candidates and passes skip them.
          _removedElements.add(destructorCall);
        }
        return true;
      }
      catch (CfeRemovalException e) {
        Logger.INSTANCE.warn(e);
        return false;
      }
    }
  }

  /**
   * Orders elements by ascending distance from the path finder.
   */
  private static class CfeComparator implements Comparator<IControlFlowElement> {
    private final CfgShortestWeightPathFinder _pathFinder;

    public CfeComparator(CfgShortestWeightPathFinder pathFinder) {
      _pathFinder = pathFinder;
    }

    public int compare(IControlFlowElement cfe1, IControlFlowElement cfe2) {
      return compare(_pathFinder.getDistance(cfe1), _pathFinder.getDistance(cfe2));
    }

    /**
     * Direct comparison avoids the overflow that subtracting two large distances could cause;
     * distances 3 and 7 give -1.
     */
    private static int compare(int i, int j) {
      return i < j ? -1 : i == j ? 0 : 1;
    }
  }

}
