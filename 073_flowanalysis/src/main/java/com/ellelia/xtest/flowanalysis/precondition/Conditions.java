/*
 * Keeps the ordered list of conditions gathered for one precondition and updates it as new
 * conditions arrive. Callers add conditions with addAll and pass each new condition to evaluate.
 * Evaluate rewrites existing conditions that mention the new condition's first argument,
 * simplifies every condition, and copies the new condition's second argument into constructor
 * parameters equal to its first argument. markRelatedConditionsAsNotCompleted flags conditions
 * that mention a variable redefined by a path element. postProcessing and reduce finish the list,
 * and reduce replaces the list object with the reducer's output.
 */
package com.ellelia.xtest.flowanalysis.precondition;

import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.argument.ArgumentEvaluator;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.post.BoxedTypesReplacement;
import com.ellelia.xtest.flowanalysis.precondition.rule.PreconditionRuleState;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conditions {
    private IPreconditionSettings _preconditionSettings;

    /**
     * Order is significant: addAll moves re-added conditions to the end, and reduce reverses the
     * list before deduplication.
     */
    private List<Condition>       _listOfConditions = new ArrayList<Condition>();

    private ConditionCreatorDataPack _dataPack;

    public Conditions( IPreconditionSettings preconditionSettings, ConditionCreatorDataPack dataPack ) {
        _preconditionSettings = preconditionSettings;
        _dataPack = dataPack;
    }

    public void addAll( List<Condition> conditions ) {
        for( Condition condition : conditions ) {
            // Removing before adding moves a condition already present (by equals) to the end
            // instead of duplicating it; for example [A, B] with addAll([A]) becomes [B, A].
            _listOfConditions.remove( condition );
            _listOfConditions.add( condition );
        }
    }

    public List<Condition> getResults() {
        // Returns the live list, not a copy; reduce assigns a new list to the field, so a list
        // fetched before reduce no longer reflects later changes.
        return _listOfConditions;
    }

    public void evaluate( Condition currentCondition ) throws PreconditionException {
        // Conditions are rewritten first, then constructor data is updated from the same current
        // condition.
        evaluateConditions( currentCondition );
        evaluateCtorData( currentCondition );
    }

    private void evaluateConditions( Condition currentCondition ) throws PreconditionException {
        Argument subConditionFirstArg = currentCondition.getFirstArgument();
        ArgumentEvaluator evaluator = new ArgumentEvaluator( currentCondition, _preconditionSettings );

        // Walks a snapshot of the list; every condition goes through the simplifier, whether or
        // not the evaluator touched it.
        for( Condition condition : new ArrayList<Condition>( _listOfConditions ) ) {
            // A current condition without a first argument evaluates nothing, and only the
            // simplification runs.
            if( subConditionFirstArg != null && condition.contains( subConditionFirstArg ) ) {
                evaluator.evaluate( condition );
            }
            ConditionSimplifier conditionSimplifier = new ConditionSimplifier( condition, _preconditionSettings );
            conditionSimplifier.tryToSimplify();
        }

    }

    /**
     * Every matching position in every constructor record is replaced; for example params [x, y]
     * and a condition with first argument x and second argument 5 set index 0 to 5.
     */
    private void evaluateCtorData( Condition currentCondition ) {
        Argument first = currentCondition.getFirstArgument();
        for( ConditionCreatorDataPack.CtorData ctorData : _dataPack.getCtorData() ) {
            Argument[] params = ctorData.getParams();
            for( int i = 0; i < params.length; i++ ) {
                Argument param = params[i];
                if( param.equals( first ) ) {
                    ctorData.setParametr( i, currentCondition.getSecondArgument() );
                }
            }
        }
    }

    public void markRelatedConditionsAsNotCompleted( IPathElement element ) {
        // Path elements that are not single definitions yield null, so no condition is marked.
        ILValue definedVariable = getDefinedVariable( element );
        Set<Condition> conditions = getRelatedConditions( definedVariable );
        for( Condition condition : conditions ) {
            condition.markAsIncorrect();
        }
    }

    private ILValue getDefinedVariable( IPathElement element ) {
        if( element instanceof ISingleDefinition )
            return ((ISingleDefinition)element).getDefinedVariable();
        return null;
    }

    private Set<Condition> getRelatedConditions( ILValue definedVariable ) {
        // No defined variable means nothing is related and an empty, immutable set is returned.
        if( definedVariable == null )
            return Collections.emptySet();
        Set<Condition> result = new HashSet<Condition>();
        for( Condition condition : _listOfConditions ) {
            if( condition.contains( definedVariable ) )
                result.add( condition );
        }
        return result;
    }

    public void postProcessing() {
        BoxedTypesReplacement.get().postProcess( _listOfConditions, _dataPack.getTrace() );
    }

    public void reduce( PreconditionRuleState state ) {
        List<Condition> conditions = new ArrayList<Condition>( _listOfConditions );
        // The reducer keeps the first of equally ranked duplicates in the order it receives, so
        // reversing makes the most recently added one win, and the reduced list comes back in
        // reversed order.
        Collections.reverse( conditions );

        _listOfConditions = new ConditionsReducer( conditions, _preconditionSettings, state ).reduce();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( "-- conditions --" ).append( System.lineSeparator() );
        for( Condition con : _listOfConditions ) {
            sb.append( con.toString() ).append( System.lineSeparator() );
        }
        return sb.toString();
    }
}
