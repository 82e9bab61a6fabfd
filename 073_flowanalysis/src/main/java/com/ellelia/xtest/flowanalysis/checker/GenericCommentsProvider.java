/*
 * Decorates another presentation provider by adding explanatory comments to the elements of a flow
 * path. The comments say which branch of an if or switch was taken, whether a loop is entered,
 * left or continued, and when a called function failed. For if and switch elements, it builds a
 * fresh forward path from the original's first element and state. It replays the original elements
 * up to the branch with a PathValiditySimulator, then tries to simulate the branches not taken. If
 * none of them fits, the comment says the condition or switch value is known. Every comment is
 * appended under the key "condEval".
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PresentationProviderDecorator;
import com.ellelia.xtest.flowanalysis.analyser.USimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.building.descriptor.LoopDescriptor;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IJumpInFlow;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.TemporaryVariable;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.rules.PathValiditySimulator;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;

/**
 * Holds no state besides the environment. Each generator creates its own FlowPath and
 * PathValiditySimulator, so separate calls never share simulation state.
 */
public class GenericCommentsProvider extends PresentationProviderDecorator{
	
	/**
	 * Environment passed to every PathValiditySimulator.simulate call made in this class.
	 */
	private final PathBuildingEnvironment _environment;

	protected GenericCommentsProvider(IPresentationProvider decorated, PathBuildingEnvironment environment) {
		super(decorated);
		_environment = environment;
	}
	
	/**
	 * Gives the path a new PathSimulationContext and prepares it for forward simulation. Then it
	 * replays the elements of flowPathElement's own path onto it, starting after the first
	 * element, which the path already holds. The loop stops once the path holds more elements than
	 * the target's element number, or at the first simulate call that returns false; the &= keeps
	 * that false. Callers trust that a branch is impossible only if this returns true.
	 */
	private boolean simulateFlowPath(IFlowPathElementPointer flowPathElement, FlowPath path, PathValiditySimulator simulator) {
		IFlowPathElementPointer pointer = flowPathElement.getFlowPath().getFirstElementPointer();
		path.setSimulationContext(new PathSimulationContext(path));
		USimulationContext.prepareForSimulation(ForwardSimulationDirection.INSTANCE, path);
		boolean bCheckSimulation = true;
		// the path already starts with the first element, so simulation begins with the next one
		while(path.getSize() <= flowPathElement.getElementNumber() && bCheckSimulation){
			pointer = pointer.getNext();
			bCheckSimulation &= simulator.simulate(path, pointer.getPathElement(), _environment);
		}
		return bCheckSimulation;
	}

	/**
	 * Converts a control flow element into something the simulator accepts. Path elements are
	 * returned as they are, and a method call becomes a MethodEntering for its target method.
	 * Anything else is logged as a warning and gives null.
	 */
	private static IPathElement getPathElement(IControlFlowElement element) {
		if(element instanceof IPathElement) {
			return (IPathElement) element;
		}else if(element instanceof IMethodCall) {
			IMethodCall call = (IMethodCall) element;
			return new MethodEntering(call, call.getTargetMethod());
		}
		Logger.INSTANCE.warn("Cannot convert to path element " + element); //$NON-NLS-1$
		return null;
	}
	
	/**
	 * Reports whether cfe can be simulated on the given path; an element that cannot be converted
	 * counts as not fitting. The simulation runs on the path passed in, so callers that need the
	 * base state again must pass a clone.
	 */
	private boolean tryToAddElement(IControlFlowElement cfe, FlowPath path, PathValiditySimulator simulator) {
		IPathElement element = getPathElement(cfe);
		if(element == null) {
			return false;
		}
		return simulator.simulate(path, element, _environment);
	}

	/**
	 * Adds the failed-function comment only when the flagged element is a method entry; other
	 * flagged elements get nothing here.
	 */
	private void generatePresentationForFunctionFailed(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {
		if(flowPathElement.getPathElement() instanceof MethodEntering){
			presentation.appendUniqueComment(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_FUNCTION_FAILED, "condEval"); //$NON-NLS-1$
		}
	}

	/**
	 * Finds the branch taken by comparing the next element's control flow element with the then
	 * and else targets. It therefore needs a next element, and if the next element matches neither
	 * target, no comment is added.
	 */
	private void generatePresentationForIfStatement(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {
		if(flowPathElement.hasNext() && flowPathElement.getPathElement() instanceof IIfStatement){
			IIfStatement ifStatement = (IIfStatement) flowPathElement.getPathElement();
			boolean bLoopCondition = UCfeFlags.testFlag(ifStatement, UCfeFlags.LOOP_CONDITION);
			boolean bLoopBranching = UCfeFlags.testFlag(ifStatement, UCfeFlags.LOOP_BRANCH);
			ISimpleExpression controlValue = ifStatement.getControlValue();
			String sControlValue = null;
			// When the control value is a temporary defined by the previous element, the defining
			// expression is shown instead of the temporary, unless that definition is itself
			// flagged as if control.
			if (flowPathElement.hasPrevious()) {
				IPathElement previous = flowPathElement.getPrevious().getPathElement();
				if (previous instanceof ISingleDefinition && controlValue instanceof TemporaryVariable) {
					ISingleDefinition definition = (ISingleDefinition) previous;
					if (controlValue.equals(definition.getDefinedVariable()) &&
							!UCfeFlags.testFlag(previous.getCfgElement(), UCfeFlags.IF_CONTROL)) {
						sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), definition.getDefiningExpression());
					}
				}
			}
			// Falls back to the control value itself when no defining expression was used or its
			// text still shows a temporary.
			if (sControlValue == null || sControlValue.contains("$tmp_")) { //$NON-NLS-1$
				sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), controlValue);
			}
			IControlFlowElement next = flowPathElement.getNext().getPathElement().getCfgElement();
			// Built from the original path's first element and state, so that replaying and
			// probing the other branch work on a separate path.
			FlowPath path = new FlowPath(flowPathElement.getFlowPath().getFirstElementPointer().getPathElement(), PathDirection.FORWARD);
			path.setState(flowPathElement.getFlowPath().getState());

			PathValiditySimulator simulator = new PathValiditySimulator();
			boolean bCheckSimulation = simulateFlowPath(flowPathElement, path, simulator);
			if(next.equals(ifStatement.getThenFlowElement())) {
				// The else branch is probed only if the replay stayed valid. If the else branch
				// cannot be simulated, the condition must be true here, so the known-condition
				// message is used. Example: a valid replay with else rejected gives the known
				// message with "true", while a failed replay gives the plain message without
				// probing.
				if(bCheckSimulation && !tryToAddElement(ifStatement.getElseFlowElement(), path, simulator)) {
					String sBaseMessage = bLoopCondition ? com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_LOOP_KNOWN_CONDITION : com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_KNOWN_CONDITION;
					presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "true"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}else {
					String sBaseMessage = bLoopCondition ? com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_LOOP_CONDITION : com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_CONDITION;
					presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "true"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Whether the loop body is entered is added independently of which condition
				// message was chosen above.
				if(bLoopBranching) {
					presentation.appendUniqueComment(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_ENTER_LOOP, "condEval"); //$NON-NLS-1$
				}

			}else if(next.equals(ifStatement.getElseFlowElement())) {
				// Mirror of the then case: the then branch is probed, and the value shown is
				// "false".
				if(bCheckSimulation && !tryToAddElement(ifStatement.getThenFlowElement(), path, simulator)) {
					String sBaseMessage = bLoopCondition ? com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_LOOP_KNOWN_CONDITION : com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_KNOWN_CONDITION;
					presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "false"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}else {
					String sBaseMessage = bLoopCondition ? com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_LOOP_CONDITION : com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_CONDITION;
					presentation.appendUniqueComment(UFormat.format(sBaseMessage, new Object[]{sControlValue, "false"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if(bLoopBranching) {
					presentation.appendUniqueComment(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_NOT_ENTER_LOOP, "condEval"); //$NON-NLS-1$
				}
			}
		}
	}
	
	/**
	 * Checks if the chosen case is the only possible branch of the switch.
	 * 
	 * @param chosenCase chosen case, null for the default case
	 * @param path Base path for simulation
	 * @return true if no other branch can be added to the path
	 */
	private boolean areOtherSwitchBranchesImpossible(SwitchCase chosenCase, ISwitchStatement switchStatement, FlowPath path, PathValiditySimulator simulator) {
		for (SwitchCase switchCase : switchStatement.getCases()) {
			// When the default was chosen, chosenCase is null and no case equals it, so every case
			// is probed.
			if (!switchCase.equals(chosenCase)) {
				// Each probe uses a clone, so every branch is tried against the same replayed
				// state, and one probe cannot change what the next sees.
				if (tryToAddElement(switchCase.getFlowElement(), path.clone(), simulator)) {
					return false;
				}
			}
		}
		// The default is probed only when a case was chosen; when the default itself was chosen,
		// only the cases above are tried.
		if (chosenCase != null && tryToAddElement(switchStatement.getDefaultFlowElement(), path.clone(), simulator)) {
			return false;
		}
		return true;
	}

	/**
	 * Explains which switch branch the path took, showing the case constant or "default". As for
	 * if statements, the original path is replayed on a fresh path. The choice is called known
	 * only if the replay is valid and no other branch can be simulated.
	 */
	private void generatePresentationForSwitchStatement(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {
		if(flowPathElement.hasNext() && flowPathElement.getPathElement() instanceof ISwitchStatement){
			ISwitchStatement switchStatement = (ISwitchStatement) flowPathElement.getPathElement();
			ISimpleExpression controlValue = switchStatement.getControlValue();
			String sControlValue = UExpressionDumper.getPresentationForExpression(flowPathElement.getFlowPath(), controlValue);
			IControlFlowElement next = flowPathElement.getNext().getPathElement().getCfgElement();
			FlowPath path = new FlowPath(flowPathElement.getFlowPath().getFirstElementPointer().getPathElement(), PathDirection.FORWARD);
			path.setState(flowPathElement.getFlowPath().getState());

			PathValiditySimulator simulator = new PathValiditySimulator();
			boolean bCheckSimulation = simulateFlowPath(flowPathElement, path, simulator);
			// Each case whose flow element is the next element gets its own message, so several
			// labels sharing one target all appear. The default is checked separately below and
			// adds a message too if it shares that target.
			for (SwitchCase switchCase : switchStatement.getCases()) {
				if (next.equals(switchCase.getFlowElement())) {
					if(bCheckSimulation && areOtherSwitchBranchesImpossible(switchCase, switchStatement, path, simulator)) {
						presentation.appendUniqueComment(UFormat.format(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_KNOWN_SWITCH, new Object[]{sControlValue, switchCase.getConstant().getValueObject()}), "condEval"); //$NON-NLS-1$
					}else {
						presentation.appendUniqueComment(UFormat.format(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_SWITCH, new Object[]{sControlValue, switchCase.getConstant().getValueObject()}), "condEval"); //$NON-NLS-1$
					}
				}
			}
			if (next.equals(switchStatement.getDefaultFlowElement())) {
				if(bCheckSimulation && areOtherSwitchBranchesImpossible(null, switchStatement, path, simulator)) {
					presentation.appendUniqueComment(UFormat.format(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_KNOWN_SWITCH, new Object[]{sControlValue, "default"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}else {
					presentation.appendUniqueComment(UFormat.format(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_SWITCH, new Object[]{sControlValue, "default"}), "condEval"); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Comments on a jump by comparing the loop descriptor of the jump with that of its target.
	 */
	private void generatePresentationForJumpInFlow(IFlowPathElementPointer flowPathElement, ElementPresentation presentation) {
		if(flowPathElement.hasNext() && flowPathElement.getPathElement() instanceof IJumpInFlow){
			IJumpInFlow jumpInFlow = (IJumpInFlow) flowPathElement.getPathElement();
			IControlFlowElement nextElement = jumpInFlow.getNextFlowElement();
			// Only one no-op in front of the target is skipped, so the loop descriptor is taken
			// from the element after it.
			if(nextElement instanceof INoOp){
				nextElement = ((INoOp)nextElement).getNextFlowElement();
			}
			if(nextElement == null) {
				return;
			}
			// Jumps that are not inside a loop get no comment.
			LoopDescriptor descriptor = flowPathElement.getPathElement().getCfgElement().getLoopDescriptor();
			if(descriptor == null){
				return;
			}
			LoopDescriptor nextDescriptor = nextElement.getLoopDescriptor();
			// The two tests are complementary, so exactly one of exit or continue is added. A
			// target whose loop descriptor is null counts as leaving the loop.
			if(!descriptor.equals(nextDescriptor)){
				presentation.appendUniqueComment(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_EXIT_LOOP, "condEval"); //$NON-NLS-1$
			}
			if(descriptor.equals(nextDescriptor)){
				presentation.appendUniqueComment(com.ellelia.xtest.flowanalysis.rules.Messages.VIOL_COMMENT_X_CONTINUE_LOOP, "condEval"); //$NON-NLS-1$
			}
		}
	}

	@Override
	public ElementPresentation getPresentation(IFlowPathElementPointer flowPathElement) {
		ElementPresentation presentation = super.getPresentation(flowPathElement);
		// Macro and compiler generated elements keep the decorated presentation unchanged. For all
		// others, the failed-function comment is considered first.
		if(UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.MACROS)
				|| UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.COMPILER_GENERATED)) {
			return presentation;
		} else if(UCfeFlags.testFlag(flowPathElement.getPathElement().getCfgElement(), UCfeFlags.FUNCTION_FAILED)) {
			generatePresentationForFunctionFailed(flowPathElement, presentation);
		}
		// The if, switch and jump generators run in this order, and each one checks the element
		// type itself, so calling all three is harmless.
		generatePresentationForIfStatement(flowPathElement, presentation);
		generatePresentationForSwitchStatement(flowPathElement, presentation);
		generatePresentationForJumpInFlow(flowPathElement, presentation);
		return presentation;
	}

}
