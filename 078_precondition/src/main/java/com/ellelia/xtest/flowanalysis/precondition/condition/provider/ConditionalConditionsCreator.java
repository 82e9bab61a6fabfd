/*
 * Creates conditions for the branch leaving a conditional: when the previous path element's CFG
 * element is an IConditional, ConditionFactory builds conditions from that conditional and the
 * current element, which is the branch that was taken. shouldCreateConditions filters out
 * conditionals whose control value is a StaticVariableInitializationGuard and those flagged
 * CATCH_ASSERTION_HINT. createConditionsForPointerToElement, reached through the base class only
 * after that filter passes, repeats the IConditional check but not the two exclusions.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.StaticVariableInitializationGuard;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

import java.util.Collections;
import java.util.List;

public class ConditionalConditionsCreator extends BaseConditionsCreator {

	private IPreconditionSettings _settings;

	public ConditionalConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	public List<Condition> createConditionsForPointerToElement(
			IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack)
			throws PreconditionException {
		// The first element of a path has no predecessor, so there is no branch to describe.
		if (!pointerToElement.hasPrevious())
			return Collections.emptyList();

		IPathElement element = pointerToElement.getPathElement();
		IPathElement previousElement = pointerToElement.getPrevious().getPathElement();

		if (previousElement.getCfgElement() instanceof IConditional) {
			// A new factory is built for each call from the data pack and the settings given at
			// construction.
			ConditionFactory factory = new ConditionFactory(creatorDataPack, _settings);
			return factory.createConditions((IConditional) previousElement.getCfgElement(), element.getCfgElement());
		}
		return Collections.emptyList();
	}

	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
		if (!pointerToElement.hasPrevious())
			return false;

		IPathElement previousElement = pointerToElement.getPrevious().getPathElement();
		if (!(previousElement.getCfgElement() instanceof IConditional))
			return false;

		IConditional conditional = (IConditional) previousElement.getCfgElement();
		// Branches on a static-initialization guard yield no conditions.
		if (conditional.getControlValue() instanceof StaticVariableInitializationGuard)
			return false;

		// Conditionals carrying the catch assertion hint flag are skipped as well.
		if (isCatchHintAssert(conditional))
			return false;

		return true;
	}

	private boolean isCatchHintAssert(IControlFlowElement element) {
		return UControlFlowElement.checkFlag(element, UCfeFlags.CATCH_ASSERTION_HINT);
	}

}
