package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;

import java.util.List;

/**
 * Interface defines methods used by creators of conditions. Conditions are created upon next elements in path;
 * the {@link #createConditions(IFlowPathElementPointer, ConditionCreatorDataPack)} method is meant to be used when
 * {@link #shouldCreateConditions(IFlowPathElementPointer)} returns true.
 */
public interface IConditionsCreator {

	/**
	 * Checks whether this creator detects its particular scenario for the given element and would
	 * create conditions for it.
	 * @param pointerToElement element for which conditions would be returned
	 * @return true if particular scenario is detected, false if no new conditions should be created upon given
	 *          element. 
	 */
	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement);

	/**
	 * Creates list of condition of given element. This method should be invoked if 
	 * {@link #shouldCreateConditions(IFlowPathElementPointer)} method returns true.
	 * @param pointerToElement element in flow path for what conditions should be returned
	 * @param creatorDataPack data pack required by some conditions creators
	 * @return list of conditions created form given element or empty list
	 * @throws PreconditionException when cannot create condition
	 */
	public List<Condition> createConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack) throws PreconditionException;

}
