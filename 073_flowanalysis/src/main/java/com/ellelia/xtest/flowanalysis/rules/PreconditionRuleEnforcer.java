/*
 * Collects path conditions for preconditions. During traversal of paths that begin at a method
 * leader, after each element is simulated, every precondition input is asked for a result for the
 * path's first element and the current element, and each non-null result is given the conditions
 * resolved from the current path.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.precondition.Condition;
import com.ellelia.xtest.flowanalysis.precondition.PreConditionInputData;
import com.ellelia.xtest.flowanalysis.precondition.UConditionResolver;
import com.ellelia.xtest.flowanalysis.precondition.json.PreconditionResult;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

public class PreconditionRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

	private List<PreConditionInputData> _preConditions;

	/**
	 * Rule parameters are always an empty map; only the descriptor and precondition list come from
	 * the caller.
	 */
	public PreconditionRuleEnforcer(List<PreConditionInputData> preConditions, IRuleDescriptor descriptor) {
		super(new ParameterizableMap(), descriptor);
		this._preConditions = preConditions;
	}

	@Override
	protected void postBuildPaths() {
		super.postBuildPaths();
	}

	@Override
	protected ViolationDetector createViolationDetector(RuleState ruleState) {
		return new PreContidionVD(ruleState);
	}

	private class PreContidionVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

		protected PreContidionVD(RuleState ruleState) {
			super(ruleState);
		}

		@Override
		public void postSimulation(IPathElement pathElement) {
			super.postSimulation(pathElement);
			for (PreConditionInputData inputData : _preConditions) {
				PreconditionResult preconditionResult = inputData.getPreconditionResult(getPath().getFirstPathElement(),
						pathElement);
				// Inputs returning null for this first/current element pair are skipped.
				if (preconditionResult == null) {
					continue;
				}
				// Conditions are resolved after the base post-simulation step has run for this
				// element.
				List<Condition> results = UConditionResolver.findConditions(getPath());
				preconditionResult.setConditions(results);
			}
		}

	}

}
