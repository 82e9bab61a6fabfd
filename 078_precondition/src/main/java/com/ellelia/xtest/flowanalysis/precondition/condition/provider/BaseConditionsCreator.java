package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;

import java.util.Collections;
import java.util.List;

/**
 * Base class used by most providers. Defines template method {@link #createConditionsForPointerToElement(IFlowPathElementPointer, ConditionCreatorDataPack)}
 * invoked by {@link #createConditions(IFlowPathElementPointer, ConditionCreatorDataPack)}.
 */
public abstract class BaseConditionsCreator implements IConditionsCreator {

	/**
	 * @see com.ellelia.xtest.flowanalysis.precondition.condition.provider.IConditionsCreator#createConditions(com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer, com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack)
	 */
	public final List<Condition> createConditions(IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack) throws PreconditionException {
		// The guard lives here so callers of createConditions never have to check
		// shouldCreateConditions first; subclasses still re-check their own preconditions because
		// the template method can be reached only through this path, yet they return empty lists
		// rather than assume the guard passed.
		if (!shouldCreateConditions(pointerToElement))
			return Collections.emptyList();
		// Exceptions from the subclass propagate unchanged; nothing is caught or wrapped here.
		return createConditionsForPointerToElement(pointerToElement, creatorDataPack);
	}

	/**
	 * Template method that is invoked by this class after false value is not returned by method 
	 * {@link #shouldCreateConditions(IFlowPathElementPointer)}. Creates conditions for particular
	 * scenario that those providers detect.
	 * @param pointerToElement pointer to element in the flow path, for which conditions must be
	 *        created
	 * @param creatorDataPack data pack required by some conditions creators
	 * @return list of generated conditions or empty list if scenario is not detected.
	 * @throws PreconditionException when conditions cannot be created
	 */
	protected abstract List<Condition> createConditionsForPointerToElement(
			IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack) throws PreconditionException;

}
