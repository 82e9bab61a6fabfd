/*
 * Creates throw conditions for a method exit path element that carries thrown types. The method
 * call of that exit becomes the first argument, and each thrown type becomes a
 * TypeConstantArgument, giving one THROW condition per type at the source location of the exit's
 * CFG element. shouldCreateConditions rejects a method exit whose previous element is not a
 * MethodEntering, and any element that is not a MethodExit or has no thrown types.
 */
package com.ellelia.xtest.flowanalysis.precondition.condition.provider;

import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.consts.TypeConstantArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.utils.UArgumentCreator;
import com.ellelia.xtest.flowanalysis.precondition.condition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.condition.operator.ConditionOperatorFactory;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.PreconditionException;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates conditions of `throw` type for method exits that throw exceptions. It takes each type
 * thrown at the method exit and generates a relation between this type and the argument created
 * for the method call.
 */
public class ExceptionThrowConditionsCreator extends BaseConditionsCreator {

	private IPreconditionSettings _settings;

	public ExceptionThrowConditionsCreator(IPreconditionSettings settings) {
		_settings = settings;
	}

	public boolean shouldCreateConditions(IFlowPathElementPointer pointerToElement) {
		// True here means the exit does not directly follow a MethodEntering; only an exit
		// straight after its entering, or one with no predecessor, gets past this check.
		if (isMethodExitFromEnteredMethod(pointerToElement))
			return false;
		IModelGeneralType[] exceptionThrownTypes = getThrownTypes(pointerToElement.getPathElement());
		// Non-exits get an empty array from getThrownTypes, so they fail here too.
		return exceptionThrownTypes.length > 0;
	}

	protected List<Condition> createConditionsForPointerToElement(
			IFlowPathElementPointer pointerToElement, ConditionCreatorDataPack creatorDataPack)
			throws PreconditionException {
		IPathElement element = pointerToElement.getPathElement();
		List<Condition> conditions = new ArrayList<Condition>();

		// Repeats the type check so that a direct call with a non-exit element returns an empty
		// list instead of failing on the cast.
		if (element instanceof MethodExit) {
			MethodExit methodExit = (MethodExit) element;
			// One argument built for the call is shared by every THROW condition made below.
			Argument first = UArgumentCreator.createArgument(methodExit.getMethodCall(), creatorDataPack, _settings);
			conditions.addAll(createExceptionThrownConditions(methodExit, first));
		}

		return conditions;
	}

	private List<Condition> createExceptionThrownConditions(MethodExit methodExit, Argument first) {
		List<Condition> conditions = new ArrayList<Condition>();
		IModelGeneralType[] exceptionThrownTypes = getThrownTypes(methodExit);
		// For example, an exit with two thrown types yields two conditions with the same first
		// argument and different type constants; an empty array yields none.
		for (IModelGeneralType type : exceptionThrownTypes) {
			Argument second = new TypeConstantArgument(type);
			Condition condition = new Condition(first, second, ConditionOperatorFactory.THROW, methodExit.getCfgElement().getSourceLocation());
			conditions.add(condition);
		}
		return conditions;
	}

	private IModelGeneralType[] getThrownTypes(IPathElement element) {
		if (element instanceof MethodExit) {
			MethodExit methodExit = (MethodExit) element;
			return methodExit.getThrownTypes();
		}
		// A fresh empty array stands for no thrown types, so callers can read its length without a
		// null check.
		return new IModelGeneralType[0];
	}

	/**
	 * There is no conditions to generate if current element is method exit and the previous is not method enter.
	 */
	private boolean isMethodExitFromEnteredMethod(IFlowPathElementPointer pointerToElement) {
		// Without a predecessor the element is not excluded, so a method exit first in the path
		// still reaches the thrown-types check.
		if (!pointerToElement.hasPrevious())
			return false;
		IPathElement element = pointerToElement.getPathElement();
		IPathElement prevElement = pointerToElement.getPrevious().getPathElement();
		return element instanceof MethodExit && !(prevElement instanceof MethodEntering);
	}

}
