/*
 * Filters a list of conditions down to those that cannot be dropped. reduce first collapses
 * conditions that are equal apart from rank, then records for each condition which other
 * conditions relate to it, then keeps a condition only when canBeRemoved is false. A condition is
 * removable if SingleConditionReducer removes it on its own, or if any related condition is itself
 * kept. The recursive decision is cached per condition and tracks the conditions in progress to
 * detect cycles; conditions whose decision runs into a cycle are kept. The related map and cache
 * live on the instance, so a second reduce call reuses earlier decisions.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.dumping.Logger;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.precondition.argument.NullReferenceArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.visitor.MethodCallArgumentMatcher;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ConditionKind;
import com.ellelia.xtest.flowanalysis.precondition.condition.kind.ExternalUseNonNull;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperator;
import com.ellelia.xtest.flowanalysis.precondition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConditionsReducer {
    private final SingleConditionReducer          _singleConditionReducer;
    /**
     * Filled once per reduce from the deduplicated list; canBeRemoved reads it and expects every
     * condition it visits to have an entry.
     */
    private Map<Condition, List<Condition>>       _conditionToRelatedConditions = new HashMap<Condition, List<Condition>>();

    private List<Condition>                       _allConditions;

    /**
     * Memoized removability per condition, so each condition is decided once even when it is
     * related to many others.
     */
    private Map<Condition, Boolean>               _conditionCanBeReducedCache   = new HashMap<Condition, Boolean>();

    /**
     * Set when a condition is met again while its own decision is still in progress; canBeRemoved
     * saves and restores it around each new decision.
     */
    private boolean                               _cycleDetected                = false;

    private final IPreconditionSettings           _settings;

    public ConditionsReducer(
      List<Condition> conditions,
      IPreconditionSettings settings,
      PreconditionRuleState state ) {
        _singleConditionReducer = new SingleConditionReducer( settings, state );
        _allConditions = conditions;
        _settings = settings;
    }

    public List<Condition> reduce() {
        _REDUCER.start();
        try {
            _allConditions = removeDuplicates();

            createRelatedConditionsMap();

            List<Condition> result = new ArrayList<Condition>();
            // The result keeps the order of the deduplicated list.
            for( Condition condition : _allConditions ) {
                if( canBeRemoved( condition ) )
                    continue;
                result.add( condition );
            }
            return result;
        } finally {
            _REDUCER.stop();
        }
    }

    /* Keeps one condition per group of conditions equal when ignoring rank,
     * preferring the one with the lower rank. */
    private List<Condition> removeDuplicates(){
        _REMOVE_DUPLICATES.start();
        try{
            // The LinkedHashMap keys each wrapper by rank-insensitive equality and keeps
            // first-seen order; on equal rank the earlier condition stays.
            LinkedHashMap<ConditionDupRemoverWrapper, ConditionDupRemoverWrapper> result =
                    new LinkedHashMap<ConditionDupRemoverWrapper, ConditionDupRemoverWrapper>();
            _allConditions.stream().forEach(condition -> {
                ConditionDupRemoverWrapper wrapper = new ConditionDupRemoverWrapper( condition );
                ConditionDupRemoverWrapper prevSameWrapper = result.get( wrapper );
                if( prevSameWrapper != null ) {
                    if( prevSameWrapper._condition.getKind().getRank() > condition.getKind().getRank() ) {
                        // Removing and re-putting moves the group to the end; for example [A rank
                        // 2, B, A' rank 1] becomes [B, A'].
                        result.remove( prevSameWrapper );
                        result.put( wrapper, wrapper );
                    }
                } else {
                    result.put( wrapper, wrapper );
                }
            } );
            return result.keySet().stream().map( wrapper -> wrapper._condition ).collect( Collectors.toList() );
        } finally{
            _REMOVE_DUPLICATES.stop();
        }
    }

    private void createRelatedConditionsMap(){
        for( Condition condition : _allConditions ) {
            List<Condition> relatedConditions = getRelatedConditions( condition );
            _conditionToRelatedConditions.put( condition, relatedConditions );
        }
    }

    private List<Condition> getRelatedConditions( Condition condition ){
        List<Condition> relatedConditions = new ArrayList<Condition>();
        // Computed once per condition, outside the loop over candidates.
        boolean bIsNullComparisonCondition = isNullComparisonCondition( condition );
        ConditionKind conditionKind = condition.getKind();
        for( Condition conditionFromList : _allConditions ) {
            // Skips the condition itself; copies that are equal only when ignoring rank are
            // handled by the rank check below.
            if( condition.equals( conditionFromList ) )
                continue;

            // A related condition is the same condition with a strictly lower rank, or, for an
            // ExternalUseNonNull condition, one whose arguments involve the same method call.
            if( isSecondConditionIsSameAsFirstConditionWithBetterRank( condition, conditionFromList ) ) {
                relatedConditions.add( conditionFromList );
            } else if( conditionKind instanceof ExternalUseNonNull
              && isConditionsBasedOnMethodCall( conditionFromList,
                ((ExternalUseNonNull)conditionKind).getRelatedMethodCall() ) ) {
                relatedConditions.add( conditionFromList );
            }

            // The extra null-comparison relations apply only when the settings enable them and the
            // condition has the form x != null or pointer != 0.
            if( _settings.shouldUtaReduceNullComparison() && bIsNullComparisonCondition ) {
                if( isNullCheckBesideInstanceofCheck( condition, conditionFromList ) ) {
                    relatedConditions.add( conditionFromList );
                    // The continue keeps an instanceof check on the same first argument from being
                    // added a second time by the broader check below.
                    continue;
                }
                // Relates any other condition that mentions the null-checked argument, except its
                // own rank variants and a not-instanceof check on the same argument.
                if( !condition.equalsIgnoreRank( conditionFromList )
                  && conditionContainsArgumentNoConsiderParameters( conditionFromList, condition.getFirstArgument() )
                  && !isNullCheckBesideNotInstanceofCheck( condition, conditionFromList ) ) {
                    relatedConditions.add( conditionFromList );
                }
            }
        }
        return relatedConditions;
    }

    private boolean conditionContainsArgumentNoConsiderParameters( Condition condition, Argument argument ){
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
        // The false flag is passed to both argument checks, and a match in either argument is
        // enough.
        return first.contains( argument, false ) || second.contains( argument, false );
    }

    private boolean isSecondConditionIsSameAsFirstConditionWithBetterRank( Condition first, Condition second ){
        // Lower rank counts as better here, as in removeDuplicates; equal ranks are not related.
        return first.equalsIgnoreRank( second ) && second.getKind().getRank() < first.getKind().getRank();
    }

    private boolean isConditionsBasedOnMethodCall( Condition condition, IMethodCall methodCall ){
        MethodCallArgumentMatcher visitor = new MethodCallArgumentMatcher( methodCall );

        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();

        // The same visitor walks both arguments, so match reports whether the method call appeared
        // in either one.
        first.accept( visitor );
        second.accept( visitor );

        if( visitor.match() )
            return true;

        return false;
    }

    private boolean isNullCheckBesideNotInstanceofCheck( Condition condition, Condition conditionFromList ){
        if( condition.getFirstArgument().equals( conditionFromList.getFirstArgument() )
          && conditionFromList.getConditionOperator().equals( ConditionOperatorFactory.NOT_INSTANCEOF ) ) {
            return true;
        }
        return false;
    }

    private boolean isNullCheckBesideInstanceofCheck( Condition condition, Condition conditionFromList ){
        if( condition.getFirstArgument().equals( conditionFromList.getFirstArgument() )
          && conditionFromList.getConditionOperator().equals( ConditionOperatorFactory.INSTANCEOF ) ) {
            return true;
        }
        return false;
    }

    private boolean isNullComparisonCondition( Condition condition ) {
        Argument first = condition.getFirstArgument();
        Argument second = condition.getSecondArgument();
        ConditionOperator conditionOperator = condition.getConditionOperator();

        // Only the != operator qualifies; a second argument of null, or a zero constant compared
        // with a pointer-typed first argument, makes it a null comparison.
        if( !conditionOperator.equals( ConditionOperatorFactory.NOT_EQUAL ) ) {
            return false;
        }
        if( second instanceof NullReferenceArgument ) {
            return true;
        } else if( UArgument.isPointerType( first ) && UArgument.isZeroConstant( second ) ) {
            return true;
        }
        return false;
    }

    /**
     * Gives conditions rank-insensitive equals and hashCode, so removeDuplicates can group them in
     * a map.
     */
    private static class ConditionDupRemoverWrapper {
        private Condition _condition;

        public ConditionDupRemoverWrapper( Condition condition ) {
            _condition = condition;
        }

        @Override
        public int hashCode() {
            return _condition.hashCodeIgnoreRank();
        }

        @Override
        public boolean equals( Object obj ) {
            if( obj instanceof ConditionDupRemoverWrapper ) {
                return _condition.equalsIgnoreRank( ((ConditionDupRemoverWrapper)obj)._condition );
            }
            return false;
        }
    }

    private boolean canBeRemoved( Condition condition ) {
        // Each top-level decision starts with an empty in-progress set.
        return canBeRemoved( condition, new HashSet<Condition>() );
    }

    private boolean canBeRemoved( Condition condition, Collection<Condition> analyzedConditions ) {
        // Meeting a condition already on the current chain means a cycle; it answers "keep" and
        // sets the flag so the callers on the chain are also kept.
        if( analyzedConditions.contains( condition ) ) {
            Logger.INSTANCE.warn( "Cannot decide if we can remove condition. Stack overflow detected" );
            _cycleDetected = true;
            return false;
        }
        analyzedConditions.add( condition );

        Boolean result = _conditionCanBeReducedCache.get( condition );
        if( result == null ) {
            // The outer flag is saved and cleared, so only cycles met while deciding this
            // condition force it to be kept. For example, with A and B related to each other,
            // deciding A reaches B and then A again, which returns false and sets the flag. B and
            // A are then both cached as FALSE and kept.
            boolean outerCycleDetected = _cycleDetected;
            _cycleDetected = false;
            result = createCanBeRemovedValue( condition, analyzedConditions );
            if( _cycleDetected ) {
                // Undecidable inside a cycle: the condition is kept.
                result = Boolean.FALSE;
            }
            // OR-ing the saved flag back in lets enclosing decisions further up the chain still
            // see a cycle found earlier.
            _cycleDetected |= outerCycleDetected;

            _conditionCanBeReducedCache.put( condition, result );
        }
        // Leaving the in-progress set on exit lets sibling branches reach the condition again
        // without a false cycle; they then read the cached value.
        analyzedConditions.remove( condition );
        return result.booleanValue();
    }

    private boolean createCanBeRemovedValue( Condition condition, Collection<Condition> analyzedConditions ){
        if( _singleConditionReducer.canRemove( condition ) ) {
            return true;
        } else {
            List<Condition> relatedConditions = _conditionToRelatedConditions.get( condition );

            // Returns true at the first related condition that must be kept; with no related
            // conditions, or when all of them can go, the condition is kept.
            for( Condition relatedCond : relatedConditions ) {
                boolean canBeRemovedRleatedCond = canBeRemoved( relatedCond, analyzedConditions );
                if( !canBeRemovedRleatedCond )
                    return true;
            }

            return false;
        }
    }

    /**
     * Static profiler meters shared by all instances; reduce and removeDuplicates start and stop
     * them in try/finally.
     */
    private static final PerformanceMeter _REDUCER                  = UProfiler.getMeter( "ConditionsReducer.reduce()" );
    private static final PerformanceMeter _REMOVE_DUPLICATES        = UProfiler.getMeter( "ConditionsReducer.removeDuplicates()" );
}
