/*
 * Keeps the list of conditions gathered for a path and runs the steps applied to it: adding
 * conditions, re-evaluating them against a newly met condition, flagging those touched by a
 * redefinition, post-processing, reducing and collecting the method-call arguments inside them.
 * The same precondition settings are handed to every evaluator, simplifier and reducer it creates.
 * evaluate substitutes through ArgumentEvaluator and then simplifies each stored condition. reduce
 * and postProcessing act on the whole list, and reduce swaps in a new list object.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArgumentEvaluator;
import com.ellelia.xtest.flowanalysis.precondition.argument.MethodCallArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.MethodCallArgumentCollector;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.post.BoxedTypesReplacement;
import com.ellelia.xtest.flowanalysis.precondition.post.IConditionPostProcesor;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConditionsResult {

    private IPreconditionSettings _preconditionSettings;
    /**
     * Insertion order matters because reduce works on the reversed order; getResults hands out
     * this live list, so changes made by callers act on it directly.
     */
    private List<Condition> _result;
    private IConditionPostProcesor _postPrecessor;

    public ConditionsResult(IPreconditionSettings preconditionSettings) {
        _result = new ArrayList<>();
        // The post-processor comes from BoxedTypesReplacement.get() and is used only by
        // postProcessing.
        _postPrecessor = BoxedTypesReplacement.get();

        _preconditionSettings = preconditionSettings;
    }

    public void addAll(List<Condition> conditions) {
        _result.addAll(conditions);
    }

    public List<Condition> getResults() {
        return _result;
    }

    public void evaluate(Condition currentCondition, IPathElement element) throws PreconditionException {
        Argument subConditionFirstArg = currentCondition.getFirstArgument();

        // Iterates over a snapshot, so the loop sees exactly the conditions present when
        // evaluation started, even if the list changes meanwhile.
        for (Condition condition : new ArrayList<>(_result)) {
            // Without a first argument no substitution happens, but every condition still goes
            // through the simplifier below.
            if (subConditionFirstArg != null) {
                if (condition.contain(subConditionFirstArg)) {
                    // A fresh evaluator is built from the current condition only for conditions
                    // that contain its first argument, so unrelated conditions keep their
                    // arguments unchanged.
                    ArgumentEvaluator evaluator = new ArgumentEvaluator(currentCondition, _preconditionSettings);
                    condition.evaluateArguments(evaluator);
                }
            }

            ConditionSimplifier conditionSimplifier = new ConditionSimplifier(condition, _preconditionSettings);
            conditionSimplifier.tryToSimplify();
        }
    }

    /**
     * Elements that are not single definitions give a null variable, which yields an empty set, so
     * nothing is marked.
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
        } else {
            return null;
        }
    }

    /**
     * Returns an immutable empty set for null; otherwise a HashSet, so conditions that are equal
     * under equals are listed once.
     */
    private Set<Condition> getRelatedConditions(ILValue definedVariable) {
        if (definedVariable == null) {
            return Collections.emptySet();
        }

        Set<Condition> result = new HashSet<Condition>();
        for (Condition condition : _result) {
            if (condition.contains(definedVariable)) {
                result.add(condition);
            }
        }

        return result;
    }

    public void postProcessing() {
        _postPrecessor.postProcess(_result);
    }

    /**
     * Copies and reverses before reducing, so the reducer sees the newest condition first, e.g.
     * [a, b, c] becomes [c, b, a]; the reducer's output then replaces _result, and lists obtained
     * earlier from getResults no longer track it.
     */
    public void reduce() {
        List<Condition> conditions = new ArrayList<Condition>(_result);
        Collections.reverse(conditions);
        _result = new ConditionsReducer(conditions, _preconditionSettings).reduce();
    }

    /**
     * Concatenates the per-condition lists in condition order; the same call appearing in two
     * conditions is listed twice.
     */
    public List<MethodCallArgument> collectMethodCallArguments() {
        List<MethodCallArgument> result = new ArrayList<MethodCallArgument>();

        for (Condition condition : _result) {
            result.addAll(collectMethodCallArguments(condition));
        }

        return result;
    }

    /**
     * Both arguments must be non-null, since each one is visited by the same collector, whose
     * gathered calls are returned together.
     */
    private List<MethodCallArgument> collectMethodCallArguments(Condition condition) {
        MethodCallArgumentCollector methodCallColector = new MethodCallArgumentCollector();
        condition.getFirstArgument().accept(methodCallColector);
        condition.getSecondArgument().accept(methodCallColector);
        return methodCallColector.getMethodCalls();
    }

    @Override
    public String toString() {
        return _result.toString();
    }
}
