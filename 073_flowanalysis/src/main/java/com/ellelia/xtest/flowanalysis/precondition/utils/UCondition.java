/*
 * Static helpers that work on lists of Condition objects. They gather arguments either from the
 * top level of each condition or recursively through an AllArgumentCollector visitor, split
 * variable arguments by parent, check that all conditions are correct, and detect array-init
 * arguments with an ArrayInitArgumentChecker. A visitor accumulates state as it is applied, so
 * each helper uses one visitor across all the arguments it visits and reads the result afterwards.
 */
package com.ellelia.xtest.flowanalysis.precondition.utils;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.VariableDescriptionArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.AllArgumentCollector;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.ArrayInitArgumentChecker;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UCondition {

  /**
   * Is a set of VariableDescriptionArguments contains description argument
   */
  public static boolean setOfArgumentsContainsArgument(Argument argument,
                                                       Set<VariableDescriptionArgument> setOfArguments) {
    // A linear scan using the elements' equals, so a set that is empty gives false.
    for (VariableDescriptionArgument arg : setOfArguments) {
      if (arg.equals(argument)) {
        return true;
      }
    }
    return false;
  }

  public static Set<VariableDescriptionArgument> collectUniqueArgumentsSplitedByParent(List<Condition> conditions) {
    // A HashSet removes duplicates across conditions and keeps no order.
    Set<VariableDescriptionArgument> results = new HashSet<VariableDescriptionArgument>();
    for (Condition con : conditions) {
      Set<VariableDescriptionArgument> splitedVarDescArgs = getVariableDescriptionArgumentSplitedByParent(con);
      results.addAll(splitedVarDescArgs);
    }
    return results;
  }

  private static Set<VariableDescriptionArgument> getVariableDescriptionArgumentSplitedByParent(Condition condition) {
    Set<VariableDescriptionArgument> result = new HashSet<VariableDescriptionArgument>();
    // One collector is shared by all arguments of the condition, so its list builds up over the
    // loop.
    final AllArgumentCollector colector = new AllArgumentCollector();

    for (Argument arg : condition.getArguments()) {
      arg.accept(colector);
    }

    for (final Argument argument : colector.getArguments()) {
      // Each collected argument gives its variable arguments, and each of those is expanded by
      // splitByParent; every part of the result goes into the set.
      final Set<VariableArgument> varArguments = argument.collectVarDescArguments();
      for (VariableArgument varArg : varArguments) {
        List<VariableDescriptionArgument> splitedVarDescArgs = UArgument.splitByParent(varArg);
        result.addAll(splitedVarDescArgs);
      }
    }
    return result;
  }

  /**
   * @return Determines if all conditions are correct.
   */
  public static boolean isAllConditionsCorrect(final List<Condition> conditions) {

    // Stops at the first incorrect condition; an empty list gives true.
    for (final Condition condition : conditions) {

      if (!condition.isCorrect()) {
        return false;
      }
    }
    return true;
  }

  public static Set<Argument> collectFirstAndSecondArguments(List<Condition> conditions) {
    // Only each condition's own arguments are taken, not nested ones; the LinkedHashSet drops
    // duplicates and keeps the order of first appearance.
    Set<Argument> arguments = new LinkedHashSet<Argument>();
    for (final Condition condition : conditions) {
      arguments.addAll(condition.getArguments());
    }
    return arguments;
  }

  public static List<Argument> collectAllArguments(final List<Condition> conditions) {
    // Unlike the top-level helper, this visits arguments recursively, and the collector's list is
    // returned as built, without duplicate removal here.
    final AllArgumentCollector colector = new AllArgumentCollector();
    for (final Condition condition : conditions) {
      for (Argument arg : condition.getArguments()) {
        arg.accept(colector);
      }
    }
    return colector.getArguments();
  }

  public static boolean containsArrayInitArgument(final Condition condition) {
    final ArrayInitArgumentChecker checker = new ArrayInitArgumentChecker();

    // Both arguments are visited by the same checker, so one result covers the whole condition.
    condition.getFirstArgument().accept(checker);
    condition.getSecondArgument().accept(checker);

    return checker.foundArrayInitArgument();
  }
}
