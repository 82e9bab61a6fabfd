/*
 * Combines several condition creators into one: attached creators are kept in attach order,
 * createConditions concatenates the lists each of them returns in that order, and
 * shouldCreateConditions reports true as soon as any one of them detects its scenario.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;

import java.util.ArrayList;
import java.util.List;

public class CompositeConditionsCreator implements IConditionsCreator {

    private List<IConditionsCreator> _conditionsCreators;

    public CompositeConditionsCreator() {
        _conditionsCreators = new ArrayList<IConditionsCreator>();
    }

    /**
     * Null creators are dropped, so the loops below never meet a null entry.
     */
    public void attach(IConditionsCreator conditionsCreator) {
        if (conditionsCreator != null) {
        	_conditionsCreators.add(conditionsCreator);
        }
    }

	public List<Condition> createConditions(IFlowPathElementPointer pointerToElement,	ConditionCreatorDataPack dataPack) throws PreconditionException {
		List<Condition> conditions = new ArrayList<Condition>();
		// Each child is called here without first checking its shouldCreateConditions; a child
		// extending BaseConditionsCreator applies that check itself and returns an empty list. An
		// exception from any child ends the whole call.
		for (IConditionsCreator conditionsCreator : _conditionsCreators) {
			List<Condition> subConditions = conditionsCreator.createConditions(pointerToElement, dataPack);
			conditions.addAll(subConditions);
		}
		return conditions;
	}

	/**
	 * Stops at the first creator that answers true; with no creators attached it returns false.
	 */
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
		for (IConditionsCreator conditionsCreator : _conditionsCreators) {
			if (conditionsCreator.shouldCreateConditions(pointerToElement))
				return true;
		}
		return false;
	}
	
	
}
