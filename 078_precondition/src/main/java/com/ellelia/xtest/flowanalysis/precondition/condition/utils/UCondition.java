package com.ellelia.xtest.flowanalysis.precondition.condition.utils;

import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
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
   * Checks if given set of {@link VariableDescriptionArgument} contains an argument equal to the given one.
   *
   * @param arg              other instance of {@link Argument}
   * @param setOfArguments   {@link Set} of {@link VariableDescriptionArgument}
   * @return true if an equal argument is present in the set, otherwise false.
   */
  public static boolean setOfArgumentsContainsArgument(Argument arg, Set<VariableDescriptionArgument> setOfArguments) {
    // Compares with equals rather than the set's own contains, so the argument may be any Argument
    // type; an empty set yields false.
    for (VariableDescriptionArgument varDescArg : setOfArguments){
      if (varDescArg.equals(arg)){
        return true;
      }
    }
    return false;
  }

  /**
   * Collects all {@link VariableDescriptionArgument} in given list of {@link Condition}, split
   * by parent. Arguments cannot be repeated, so list of arguments is checked with
   * equals and hash methods.
   *
   * @param conditions to collect all arguments, can be empty
   * @return Collection of {@link VariableDescriptionArgument}, returned with {@link
   * HashSet}
   */
  public static Set<VariableDescriptionArgument> collectUniqueArgumentsSplitedByParent(List<Condition> conditions) {
    // A HashSet drops duplicates produced by different conditions, but the iteration order of the
    // result is not stable.
    Set<VariableDescriptionArgument> results = new HashSet<VariableDescriptionArgument>();
    for (Condition con : conditions) {
      Set<VariableDescriptionArgument> splitedVarDescArgs =  getVariableDescriptionArgumentSplitedByParent(con);
      results.addAll(splitedVarDescArgs);
    }
    return results;
  }

  /**
   * Gathers every nested argument first, then splits each variable description by parent, so one
   * chained access contributes every parent level it contains.
   */
  private static Set<VariableDescriptionArgument> getVariableDescriptionArgumentSplitedByParent(Condition condition) {
    Set<VariableDescriptionArgument> result = new HashSet<VariableDescriptionArgument>();
    AllArgumentCollector colector = new AllArgumentCollector();
    for (Argument arg : condition.getArguments()) {
      arg.accept(colector);
    }
    // The collector holds the nested arguments of all the condition's arguments, so each nested
    // argument is visited once here.
    for (Argument argument : colector.getArguments()) {
      Set<VariableDescriptionArgument> varArguments = argument.collectVarDescArguments();
        for (VariableDescriptionArgument varArg : varArguments) {
          List<VariableDescriptionArgument> splitedVarDescArgs = UArgument.splitByParent(varArg);
          result.addAll(splitedVarDescArgs);
        }
    }
    return result;
  }

  /**
   * Checks if all condition has correct state.
   *
   * @param conditions to verify, can be empty
   * @return true if all conditions have correct state, otherwise false.
   */
  public static boolean isAllConditionsCorrect(List<Condition> conditions) {
    // Stops at the first incorrect condition; an empty list counts as all correct.
    for (Condition condition : conditions) {
      if (!condition.isCorrect()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Collects all {@link Argument} instances used in given {@link Condition} instance (first and
   * second argument).
   *
   * @param conditions to collect all arguments, can be empty
   * @return Set of {@link Argument}, returned with {@link LinkedHashSet}
   */
  public static Set<Argument>  collectFirstAndSecondArguments(List<Condition> conditions) {
    // LinkedHashSet keeps the order in which conditions and their arguments appear while dropping
    // repeats.
    Set<Argument> arguments = new LinkedHashSet<Argument>();
    for (Condition condition : conditions) {
      arguments.addAll(condition.getArguments());
    }
    return arguments;
  }

  /**
   * Collects all {@link Argument} instances used in given {@link Condition} instances. Looking for
   * all nested arguments.
   *
   * @param conditions to collect all arguments, can be empty
   * @return List of {@link Argument}
   */
  public static List<Argument> collectAllArguments(List<Condition> conditions) {
    // One collector is shared across all conditions, so the returned list covers every condition
    // in input order.
    AllArgumentCollector colector = new AllArgumentCollector();
    for (Condition condition : conditions) {
      for (Argument arg : condition.getArguments()) {
        arg.accept(colector);
      }
    }
    return colector.getArguments();
  }

  /**
   * Checks if condition contains an array init argument.
   * @param condition which should have checked
   * @return true if condition contains an array init argument otherwise false
   */
  public static boolean containsArrayInitArgument(Condition condition) {
    // A single checker visits both sides, so a match in either the first or the second argument is
    // reported.
    ArrayInitArgumentChecker checker = new ArrayInitArgumentChecker();
    condition.getFirstArgument().accept(checker);
    condition.getSecondArgument().accept(checker);
    return checker.foundArrayInitArgument();
  }
}
