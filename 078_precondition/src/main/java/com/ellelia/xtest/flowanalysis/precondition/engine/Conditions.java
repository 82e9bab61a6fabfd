/*
 * Keeps the ordered list of conditions gathered for a path and updates it as new conditions
 * arrive. evaluate passes each stored condition that contains the new condition's first argument
 * to an ArgumentEvaluator built for the new condition, and then simplifies every stored condition.
 * After that, it writes the new condition's second argument into each constructor parameter slot
 * equal to its first argument. markRelatedConditionsAsNotCompleted flags the stored conditions
 * that mention a variable redefined by a path element. reduce replaces the list with the
 * ConditionsReducer result.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArgumentEvaluator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.engine.post.BoxedTypesReplacement;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conditions {

  /**
   * Order matters here: addAll moves a re-added condition to the end, and reduce reverses the list
   * before reducing it.
   */
  private List<Condition> _listOfConditions = new ArrayList<>();
  private ConditionCreatorDataPack _dataPack;
  private IPreconditionSettings _preconditionSettings;

  public Conditions(IPreconditionSettings preconditionSettings, ConditionCreatorDataPack dataPack) {
    _preconditionSettings = preconditionSettings;
    this._dataPack = dataPack;
  }

  /**
   * Removing before adding drops one equal entry already present and moves the condition to the
   * tail, e.g. adding [A, B] to [A, C] gives [C, A, B].
   */
  public void addAll(List<Condition> conditions) {
    for (Condition condition : conditions) {
      _listOfConditions.remove(condition);
      _listOfConditions.add(condition);
    }
  }

  /**
   * Returns the stored list itself; after reduce this is whatever list the reducer returned.
   */
  public List<Condition> getResults() {
    return _listOfConditions;
  }

  /**
   * Stored conditions are updated before constructor data, both from the same new condition.
   */
  public void evaluate(Condition currentCondition) throws PreconditionException {
    evaluateConditions(currentCondition);
    evaluateCtorData(currentCondition);
  }

  private void evaluateConditions(Condition currentCondition) throws PreconditionException {
    Argument subConditionFirstArg = currentCondition.getFirstArgument();
    ArgumentEvaluator evaluator = new ArgumentEvaluator(currentCondition, _preconditionSettings);
    // Loops over a copy so the iteration does not depend on the stored list staying unchanged
    // while conditions are evaluated and simplified.
    for (Condition condition : new ArrayList<>(_listOfConditions)) {
      // A null first argument skips evaluation, but every stored condition is still simplified.
      if (subConditionFirstArg != null) {
        if (condition.contains(subConditionFirstArg)) {
          evaluator.evaluate(condition);
        }
      }
      ConditionSimplifier conditionSimplifier = new ConditionSimplifier(condition,
        _preconditionSettings);
      conditionSimplifier.tryToSimplify();
    }
  }

  /**
   * Every parameter slot equal to the new condition's first argument is overwritten with its
   * second argument; when no slot matches, the constructor data stays as it was.
   */
  private void evaluateCtorData(Condition currentCondition) {
    Argument subConditionFirstArg = currentCondition.getFirstArgument();
    for (ConditionCreatorDataPack.CtorData ctorData : _dataPack.getCtorData()) {
      Argument[] params = ctorData.getParams();
      for (int i = 0; i < params.length; i++) {
        Argument param = params[i];
        if (param.equals(subConditionFirstArg)) {
          ctorData.setParametr(i, currentCondition.getSecondArgument());
        }
      }
    }
  }

  /**
   * Only single-definition elements yield a variable; for any other element nothing is marked.
   */
  public void markRelatedConditionsAsNotCompleted(IPathElement element) {
    ILValue definedVariable = getDefinedVariable(element);
    Set<Condition> conditions = getRelatedConditions(definedVariable);
    for (Condition condition : conditions) {
      condition.markAsIncorrect();
    }
  }

  private ILValue getDefinedVariable(IPathElement element) {
    if (element instanceof ISingleDefinition) {
      return ((ISingleDefinition)element).getDefinedVariable();
    }
    return null;
  }

  private Set<Condition> getRelatedConditions(ILValue definedVariable) {
    if (definedVariable == null) {
      return Collections.emptySet();
    }
    Set<Condition> result = new HashSet<>();
    for (Condition condition : _listOfConditions) {
      if (condition.contains(definedVariable)) {
        result.add(condition);
      }
    }
    return result;
  }

  public void postProcessing() {
    BoxedTypesReplacement.get().postProcess(_listOfConditions, _dataPack.getTrace());
  }

  /**
   * The reducer keeps input order and, among rank-equal duplicates, the first one, so reversing
   * makes the most recently added duplicate the one that survives.
   */
  public void reduce(PreconditionRuleState state) {
    List<Condition> conditions = new ArrayList<>(_listOfConditions);
    Collections.reverse(conditions);
    _listOfConditions = new ConditionsReducer(conditions, _preconditionSettings, state).reduce();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("-- conditions --").append(System.lineSeparator());
    for (Condition con : _listOfConditions) {
      sb.append(con.toString()).append(System.lineSeparator());
    }
    return sb.toString();
  }
}
