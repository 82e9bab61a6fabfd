/*
 * Collects variable arguments referenced by recipes, taken from their conditions and, only while
 * the method-call description output format property is on, from their traces. The unique helpers
 * read top-level condition arguments and return sets. The all helpers collect condition arguments
 * recursively and return lists that may keep duplicates. The property is read again on every trace
 * lookup, so results follow its current value.
 */
package com.ellelia.xtest.flowanalysis.precondition.utils;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.json.output.Recipe;
import com.ellelia.xtest.flowanalysis.precondition.json.trace.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class URecipe {

  public static Set<VariableArgument> collectUniqueArgumentsFromConditionsAndTrace(List<Recipe> recipes) {
    // Insertion order follows the recipes, with each recipe's condition arguments added before its
    // trace arguments.
    final Set<VariableArgument> results = new LinkedHashSet<VariableArgument>();
    for (final Recipe recipe : recipes) {
      final Set<VariableArgument> varArguments = collectUniqueArgumentsFromConditions(recipe);
      results.addAll(varArguments);
      // The trace arguments come from a HashSet, so their relative order in the result is not
      // fixed.
      results.addAll(collectUniqueArgumentsFromTrace(recipe.getTrace()));
    }
    return results;
  }

  public static Set<VariableArgument> collectUniqueArgumentsFromConditions(Recipe recipe) {
    final Set<VariableArgument> result = new LinkedHashSet<VariableArgument>();
    final List<Condition> conditions = recipe.getConditions();

    // Only the top-level first and second arguments are used; nested arguments count only to the
    // extent collectVarDescArguments reaches them.
    final Set<Argument> allArguments = UCondition.collectFirstAndSecondArguments(conditions);

    for (final Argument argument : allArguments) {
      final Set<VariableArgument> varArguments = argument.collectVarDescArguments();
      result.addAll(varArguments);
    }
    return result;
  }

  public static List<VariableArgument> collectAllArguments(List<Recipe> recipes) {
    // A list is used, so an argument met in several recipes appears once for each time it is met.
    final List<VariableArgument> results = new ArrayList<VariableArgument>();
    for (final Recipe recipe : recipes) {
      final List<VariableArgument> varArguments = collectAllArguments(recipe);
      results.addAll(varArguments);
    }
    return results;
  }

  private static List<VariableArgument> collectAllArguments(final Recipe recipe) {
    final List<VariableArgument> result = new ArrayList<VariableArgument>();
    final List<Condition> conditions = recipe.getConditions();
    // This uses the recursive collector, so it can reach arguments that the unique variant misses.
    final List<Argument> allArguments = UCondition.collectAllArguments(conditions);

    for (final Argument argument : allArguments) {
      final Set<VariableArgument> varArguments = argument.collectVarDescArguments();
      result.addAll(varArguments);
    }

    // Trace arguments go after the condition arguments of the same recipe.
    result.addAll(collectAllArgumentsFromTrace(recipe.getTrace()));

    return result;
  }

  private static List<VariableArgument> collectAllArgumentsFromTrace(final Trace trace) {
    // trace arguments only count when the method call description output format is enabled
    if (!FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      // The shared immutable empty list is fine here because callers in this class only read it or
      // copy it.
      return Collections.emptyList();
    }
    List<VariableArgument> result = new ArrayList<VariableArgument>();
    List<Argument> allArguments = trace.collectAllArguments();

    for (Argument argument : allArguments) {
      final Set<VariableArgument> varArguments = argument.collectVarDescArguments();
      result.addAll(varArguments);
    }
    return result;
  }

  private static Set<VariableArgument> collectUniqueArgumentsFromTrace(Trace trace) {
    // Copying into a HashSet removes duplicates but loses the list order.
    return new HashSet<VariableArgument>(collectAllArgumentsFromTrace(trace));
  }
}
