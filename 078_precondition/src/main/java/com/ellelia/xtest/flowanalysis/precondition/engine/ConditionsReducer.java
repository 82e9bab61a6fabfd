/*
 * Decides which conditions in a list are redundant and returns the rest in input order, with
 * duplicates that differ only in rank collapsed. reduce first builds a list of related conditions
 * for each condition: string-equality partners, the same condition with a better rank, conditions
 * built on an ExternalUseNonNull method call, and null checks covered by other checks on the same
 * argument. A condition is removable when SingleConditionReducer says so, or when any related
 * condition is itself kept. This recursive decision is memoized per condition and guarded against
 * cycles. removeDuplicates then keeps the lowest-ranked condition of each rank-ignoring equality
 * class.
 */
package com.ellelia.xtest.flowanalysis.precondition.engine;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.common.Logger;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.MethodCallArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.condition.matcher.VarEqualToStringConstantMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConditionsReducer {

  private final SingleConditionReducer _singleConditionReducer;
  /**
   * Filled once by createRelatedConditionsMap before any canBeRemoved call;
   * createCanBeRemovedValue reads it, so reduce must build it first.
   */
  private Map<Condition, List<Condition>> _conditionToRelatedConditions = new HashMap<>();
  private List<Condition> _allConditions;
  /**
   * Memoized removal decisions; a decision reached while a cycle was met is stored as false.
   */
  private Map<Condition, Boolean> _conditionCanBeReducedCache = new HashMap<>();
  /**
   * Set when canBeRemoved reaches a condition already on the current recursion path; it is saved
   * and merged around each fresh computation.
   */
  private boolean _cycleDetected = false;
  private final IPreconditionSettings _settings;

  public ConditionsReducer(List<Condition> conditions, IPreconditionSettings settings,
    PreconditionRuleState state) {
    _singleConditionReducer = new SingleConditionReducer(settings, state);
    _allConditions = conditions;
    _settings = settings;
  }

  public List<Condition> reduce() {
    _REDUCER.start();
    try {
      createRelatedConditionsMap();

      List<Condition> result = new ArrayList<>();
      for (Condition condition : _allConditions) {
        if (canBeRemoved(condition)) {
          continue;
        }
        result.add(condition);
      }
      // Duplicates are collapsed only among conditions that survived the removal pass.
      result = removeDuplicates(result);
      return result;
    } finally {
      _REDUCER.stop();
    }
  }

  // removes conditions which are same but have worse rank.
  private List<Condition> removeDuplicates(List<Condition> allConditions) {
    _REMOVE_DUPLICATES.start();
    try {
      // The wrapper key compares conditions ignoring rank; a replacement is removed and put again,
      // so it moves to its later position, e.g. [A rank 2, B, A' rank 1] gives [B, A'].
      LinkedHashMap<ConditionDupRemoverWrapper, ConditionDupRemoverWrapper> result =
        new LinkedHashMap<>();
      allConditions.stream().forEach(condition -> {
        ConditionDupRemoverWrapper wrapper = new ConditionDupRemoverWrapper(condition);
        ConditionDupRemoverWrapper prevSameWrapper = result.get(wrapper);
        if (prevSameWrapper != null) {
          // A smaller rank number wins; with equal ranks the earlier condition stays.
          if (prevSameWrapper._condition.getKind().getRank() > condition.getKind().getRank()) {
            result.remove(prevSameWrapper);
            result.put(wrapper, wrapper);
          }
        } else {
          result.put(wrapper, wrapper);
        }
      });
      return result.keySet().stream()
        .map(wrapper -> (wrapper)._condition)
        .collect(Collectors.toList());
    } finally {
      _REMOVE_DUPLICATES.stop();
    }
  }

  private void createRelatedConditionsMap() {
    for (Condition condition : _allConditions) {
      List<Condition> relatedConditions = getRelatedConditions(condition);
      _conditionToRelatedConditions.put(condition, relatedConditions);
    }
  }

  /**
   * Branches are tried in order, so each other condition is added at most once; the null branches
   * apply only when settings enable null-comparison reduction and this condition is a null check.
   */
  private List<Condition> getRelatedConditions(Condition condition) {
    List<Condition> relatedConditions = new ArrayList<>();
    boolean bIsNullComparisonCondition = isNullComparisonCondition(condition);
    VarEqualToStringConstantMatcher conditionStrEqualtMatcher =
      new VarEqualToStringConstantMatcher(condition);
    ConditionKind conditionKind = condition.getKind();
    for (Condition conditionFromList : _allConditions) {
      // Skips the condition itself and any entry equal to it.
      if (condition.equals(conditionFromList)) {
        continue;
      }
      VarEqualToStringConstantMatcher conditionFromListStrEqualtMatcher =
        new VarEqualToStringConstantMatcher(conditionFromList);
      // Related only when this condition matches the matcher with flag false, the other matches
      // with flag true, and varArgMatch accepts the pair.
      if (conditionStrEqualtMatcher
        .match(false) && conditionFromListStrEqualtMatcher.match(true) && conditionStrEqualtMatcher
          .varArgMatch(conditionFromListStrEqualtMatcher)) {
        relatedConditions.add(conditionFromList);
      } else if(isSecondConditionIsSameAsFirstConditionWithBetterRank(condition, conditionFromList)) {
        relatedConditions.add(conditionFromList);
      } else if (conditionKind instanceof ExternalUseNonNull
        && isConditionsBasedOnMethodCall(conditionFromList, ((ExternalUseNonNull)conditionKind)
          .getRelatedMethodCall())) {
        relatedConditions.add(conditionFromList);
      } else if (_settings.shouldUtaReduceNullComparison() && bIsNullComparisonCondition) {
        // A null check is related to an instanceof check on the same first argument.
        if (isNullCheckBesideInstanceofCheck(condition, conditionFromList)) {
          relatedConditions.add(conditionFromList);
        } else if (!condition.equalsIgnoreRank(conditionFromList)
          && conditionContainsArgumentNoConsiderParameters(conditionFromList,
            condition.getFirstArgument())
          && !isNullCheckBesideNotInstanceofCheck(condition, conditionFromList)) {
          relatedConditions.add(conditionFromList);
        }
      }
    }
    return relatedConditions;
  }

  private boolean conditionContainsArgumentNoConsiderParameters(Condition condition,
    Argument argument) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    return first.contains(argument, false) || second.contains(argument, false);
  }

  private boolean isSecondConditionIsSameAsFirstConditionWithBetterRank(Condition first,
    Condition second) {
    return first.equalsIgnoreRank(second)
      && second.getKind().getRank() < first.getKind().getRank();
  }

  /**
   * One matcher visits both arguments, so a match found on either side counts.
   */
  private boolean isConditionsBasedOnMethodCall(Condition condition, IMethodCall methodCall) {
    MethodCallArgumentMatcher visitor = new MethodCallArgumentMatcher(methodCall);
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    first.accept(visitor);
    second.accept(visitor);

    if (visitor.match()) {
      return true;
    }
    return false;
  }

  private boolean isNullCheckBesideNotInstanceofCheck(Condition condition,
    Condition conditionFromList) {
    if (condition.getFirstArgument().equals(conditionFromList.getFirstArgument()) && conditionFromList
      .getConditionOperator().equals(ConditionOperatorFactory.NOT_INSTANCEOF)){
      return true;
    }
    return false;
  }

  private boolean isNullCheckBesideInstanceofCheck(Condition condition,
    Condition conditionFromList) {
    if (condition.getFirstArgument().equals(conditionFromList.getFirstArgument()) && conditionFromList
      .getConditionOperator().equals(ConditionOperatorFactory.INSTANCEOF)){
      return true;
    }
    return false;
  }

  /**
   * Only NOT_EQUAL counts: x != null, or a pointer-typed x compared against a zero constant.
   */
  private boolean isNullComparisonCondition(Condition condition) {
    Argument first = condition.getFirstArgument();
    Argument second = condition.getSecondArgument();
    ConditionOperator conditionOperator = condition.getConditionOperator();

    if (!conditionOperator.equals(ConditionOperatorFactory.NOT_EQUAL)) {
      return false;
    }

    if (second instanceof NullReferenceArgument) {
      return true;
    }

    if (UArgument.isPointerType(first) && UArgument.isZeroConstant(second)) {
      return true;
    }
    return false;
  }

  private boolean canBeRemoved(Condition condition) {
    return canBeRemoved(condition, new HashSet<>());
  }

  /**
   * analyzedConditions is the current recursion path rather than a visited set: a condition is
   * added before it is examined and removed after.
   */
  private boolean canBeRemoved(Condition condition, Collection<Condition> analyzedConditions) {
    if (analyzedConditions.contains(condition)) {
      // Reaching a condition already on the path means the related-conditions graph has a cycle,
      // e.g. A relates to B and B relates to A.
      Logger.INSTANCE.warn("Cannot decide if we can remove condition. Stack overflow detected");
      _cycleDetected = true;
      return false;
    }
    analyzedConditions.add(condition);
    Boolean result = _conditionCanBeReducedCache.get(condition);
    if (result == null) {
      // The outer flag is saved so a cycle met earlier is not lost, while the cleared flag tells
      // whether this computation itself met a cycle.
      boolean outerCycleDetected = _cycleDetected;
      _cycleDetected = false;
      result = createCanBeRemovedValue(condition, analyzedConditions);
      if (_cycleDetected) {
        // Undecidable inside a cycle: the condition is kept.
        result = false;
      }
      _conditionCanBeReducedCache.put(condition, result);
      // Merging the flag back lets callers still on the stack see the cycle too, so they also
      // store false.
      _cycleDetected |= outerCycleDetected;
    }
    analyzedConditions.remove(condition);
    return result;
  }

  /**
   * Removable if the single-condition rules drop it, or if some related condition is kept, e.g. A
   * related to B with B kept removes A. A condition with no related conditions, or with only
   * removable ones, is kept.
   */
  private boolean createCanBeRemovedValue(Condition condition,
    Collection<Condition> analyzedConditions) {
    if (_singleConditionReducer.canRemove(condition)) {
      return true;
    }
    List<Condition> relatedConditions = _conditionToRelatedConditions.get(condition);
    for (Condition relatedCond : relatedConditions) {
      // Stops at the first related condition that is kept.
      boolean canBeRemovedRleatedCond = canBeRemoved(relatedCond, analyzedConditions);
      if (!canBeRemovedRleatedCond) {
        return true;
      }
    }
    return false;
  }

  /**
   * hashCode and equals both ignore rank, so they stay consistent as a map key.
   */
  private static class ConditionDupRemoverWrapper {

    private Condition _condition;

    public ConditionDupRemoverWrapper(Condition condition) {
      _condition = condition;
    }

    @Override
    public int hashCode() {
      return _condition.hashCodeIgnoreRank();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ConditionDupRemoverWrapper) {
        return _condition.equalsIgnoreRank(((ConditionDupRemoverWrapper)obj)._condition);
      }
      return false;
    }
  }

  /**
   * Profiling meters started and stopped around reduce and removeDuplicates.
   */
  private final static PerformanceMeter _REDUCER =
    UProfiler.getMeter("ConditionsReducer.reduce()");
  private final static PerformanceMeter _REMOVE_DUPLICATES =
    UProfiler.getMeter("ConditionsReducer.removeDuplicates()");
}
