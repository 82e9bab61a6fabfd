package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.AddPathInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ElementSimulatorException;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;

/**
 * Listens to path growth events and runs the rule on each grown path in order to establish a rule violation for the path.
 */
public class ViolationChecker extends ExceptionProofPathGrowthListener
{
	/**
	 * Default constructor.
	 *
	 * @param ruleRunner
	 *          The rule runner of the rule to run on path
	 */
	public ViolationChecker( RuleRunner ruleRunner )
	{
		_ruleRunner = ruleRunner;
	}

	@Override
	protected PathBuildingInstruction pathGrown0( PathGrowthEvent event )
	{
		boolean bExceptionThrown = false;
		try
		{
			_ruleRunner.runRule( event.getPath(), event.getLastAdded() );
		}
		catch( ElementSimulatorException ignore )
		{
			/*
			 * Thrown when the last added path element could not be simulated. The path is cancelled below only if a rule listener still needs further processing
			 * without having found a violation.
			 */
			bExceptionThrown = true;
		}
		// Stays null when the runner has no rule listeners, and null is then returned as the
		// instruction.
		PathBuildingInstruction instruction = null;

		for( RuleListener ruleListener : _ruleRunner.getRuleListeners() )
		{
			ViolationCheckResult violationCheckResult = ruleListener.getViolationCheckResult();
			IViolation violation = violationCheckResult.getViolation();
			// Overwritten on each pass, so when several listeners are present only the last
			// listener's instruction is returned.
			instruction = violationCheckResult.getPathBuildingInstruction();
			if( violation == null )
			{
				/*
				 * No violation: return FINISH if the rule listener does not need to process any more elements of the path.
				 */
				if( !ruleListener.shouldProcessFurther() )
				{
					return PathBuildingInstruction.FINISH;
				}
				if( bExceptionThrown )
				{
					/*
					 * The path state after the last element simulation is not known since the simulation failed, so the path has to be cancelled.
					 */
					return PathBuildingInstruction.CANCEL_PATH_INFEASIBLE;
				}
			}
			else
			{
				handleViolation( violation );
			}
			// A path split clones the rule state, so a violation found on a cloned branch is
			// reported here as well, unless it equals the one already handled for this listener.
			if( instruction instanceof AddPathInstruction )
			{
				AddPathInstruction addPathInstruction = (AddPathInstruction)instruction;
				for( FlowPath path : addPathInstruction.getClonedPath() )
				{
					RuleState ruleState = (RuleState)path.getState();
					IViolation branchViolation = ruleState.getRuleListener().getViolationCheckResult().getViolation();
					if( branchViolation != null && !branchViolation.equals( violation ) )
					{
						handleViolation( branchViolation );
					}
				}
			}
		}

		return instruction;
	}

	/**
	 * Hook for subclasses; it is called once for each distinct violation found after a growth step
	 * and does nothing by default.
	 */
	protected void handleViolation( IViolation violation )
	{
	}

	public RuleRunner getRuleRunner()
	{
		return _ruleRunner;
	}

	private final RuleRunner _ruleRunner;
}
