/*
 * Simulates the branch a path takes out of a switch statement. execute finds the case whose flow
 * element is the next path element, with null standing for the default branch, and passes that
 * constant to the shared conditional logic of the superclass, which calls the overridden hooks.
 * Those hooks give the default branch its own meaning: a known control value contradicts it when
 * some case matches that value, and taking it asserts that an unknown control value differs from
 * every case constant.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISwitchStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.SwitchCase;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

/**
 * Executes the switch statement element in simulation context. 
 */
public final class SwitchStatementExecutor extends ConditionalStatementExecutor {
	
	public SwitchStatementExecutor(ISwitchStatement conditionalStatement ) {
		super(conditionalStatement);
	}
	
	@Override
	public void execute(ISimulationContext simulationContext, IPathElement pathElement) {
		// Null here means the path element matched no case flow element, so the path leaves
		// through the default branch.
		Constant branch = checkBranches(pathElement);
		
		execute(simulationContext, branch);
	}

	@Override
	protected boolean isValuesContradiction(
			Constant branchConstant,
			Constant value) {
		
		if(branchConstant == null) {
			// On the default branch a known value contradicts the path only if some case handles
			// it; with cases 1 and 2, the value 3 fits and the value 2 does not.
			return getSwitchStatement().getCase(value) != null;
		} else {
			return super.isValuesContradiction(branchConstant, value);
		}
	}
	
	@Override
	protected void applyConstant(Value controlValue, Constant branchConstant, ISimpleExpression expression, ISimulationContext simulationContext) {
		if (branchConstant == null) {
			//No value if default case
			if (controlValue instanceof UnknownValue) {
				UnknownValue unknownValue = (UnknownValue) controlValue;
				SwitchCase[] cases = getSwitchStatement().getCases();
				for (int i = 0; i < cases.length; i++) {
					// Each not-equal assertion can let the state resolve the control expression,
					// so the value is read again after every case.
					simulationContext.getSimulationState().assertNotEquality(simulationContext, unknownValue, cases[i].getConstant());
					
					controlValue = getControlValue(expression, simulationContext);
					if (controlValue instanceof Constant) {
						// Once the expression resolves to a constant, the remaining cases are not
						// asserted; the known value is checked against the default branch instead
						// and the loop stops.
						checkKnownControlValue(null, (Constant) controlValue, simulationContext, expression, _conditional);
						break;
					} else if (controlValue instanceof UnknownValue) {
						// Later assertions apply to the newest unknown value that the expression
						// now evaluates to.
						unknownValue = (UnknownValue) controlValue;
					} else {
						break;
					}
				}
			}				
		} else {
			super.applyConstant(controlValue, branchConstant, expression, simulationContext);
		}
	}
	
	@Override
	protected Value getControlValue(ISimpleExpression expression, ISimulationContext simulationContext) {
		return USimulationState.getValue(simulationContext, expression);
	}
	
	@Override
	protected String getBranchName(Constant constant) {
		return constant != null ? constant.toString() : "default";
	}
	
	/**
	 * Checks which switch statement case corresponds to given {@link IPathElement}
	 * @param pathElement the path element to look up
	 * @return corresponding {@link SwitchCase#getConstant()}
	 * or <code>null</code> when {@link IPathElement} corresponds to <code>default</code>
	 * case.
	 */
	private Constant checkBranches(IPathElement pathElement) {
		IControlFlowElement correspondingGraphElement = pathElement.getCfgElement();
		SwitchCase[] cases = getSwitchStatement().getCases();
		for (int i = 0; i < cases.length; i++) {
			if (correspondingGraphElement.equals(cases[i].getFlowElement())) {
				return cases[i].getConstant();
			}
		}

		return null;				
	}
	
	private ISwitchStatement getSwitchStatement() {
		return (ISwitchStatement) _conditional;
	}
}
