/*
 * Checks rules backward from suspicious points. enforce0 matches each assertion fragment against a
 * control flow element. For each match it searches backward with a fresh breadth-first builder
 * that carries a RuleViolationsChecker and a temporary-variable collector, and it seeds the start
 * path's state with the fragment message. Found violations are confirmed through a
 * StandardViolationValidator, whose completer extends paths with a depth-first builder sharing
 * that collector. Subclasses supply the default state, the fragments and reset.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.BreadthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.ReusableDepthFirstPathBuilder;
import com.ellelia.xtest.flowanalysis.cfg.utils.UConfiguration;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.incremental.EmptyRuleEnforcerImitator;
import com.ellelia.xtest.flowanalysis.incremental.IRuleEnforcerImitator;
import com.ellelia.xtest.flowanalysis.incremental.IncrementalAnalysisManager;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IPathBeginningCompleter;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.IViolationValidator;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.StandardViolationValidator;
import com.ellelia.xtest.flowanalysis.rules.State;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.List;

/**
 * Base abstract class for backward rules enforcers.
 */
public abstract class BackwardRuleEnforcer extends RuleEnforcer {
  /**
   * Set in initialize and used by both the breadth-first search and the depth-first completion
   * builder, so initialize must run before enforce0.
   */
  private IPathBuilderFactory _pathBuilderFactory = null;
  /**
   * Replaced on every buildPaths call. The completer picks up whichever collector is current when
   * getPathBeginningCompleter runs.
   */
  private TemporaryVarsDefinitionsCollector _tempVarsCollector = null;
  /**
   * Stays the empty imitator until initialize replaces it with one from the incremental analysis
   * manager.
   */
  private IRuleEnforcerImitator _imitator = EmptyRuleEnforcerImitator.INSTANCE;

  protected BackwardRuleEnforcer(ParameterizableMap parameters) {
    super(parameters);
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.RuleEnforcer#initialize(RuleCheckingContext, com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment,
   * IPathBuilderFactory, IPathBuilderFactory,
   * IRuleRunnerFactory)
   */
  @Override
  public void initialize (RuleCheckingContext context, PathBuildingEnvironment environment,
                          IPathBuilderFactory forwardPathBuilderFactory, IPathBuilderFactory backwardPathBuilderFactory,
                          IRuleRunnerFactory ruleRunnerFactory) {
    super.initialize(context, environment, forwardPathBuilderFactory, backwardPathBuilderFactory, ruleRunnerFactory);

    _pathBuilderFactory = backwardPathBuilderFactory;

    _imitator = IncrementalAnalysisManager.getInstance().createImitator(this);
  }

  /**
   * @see com.ellelia.xtest.flowanalysis.rules.RuleEnforcer#getPathDirection()
   */
  public final PathDirection getPathDirection() {
    return PathDirection.BACKWARD;
  }

  public abstract String getDefaultState();

  public abstract AssertionRuleFragment[] getAssertionFragments();

  public abstract StateManagingRuleFragment[] getStateManagingFragments();

  public abstract void reset();

	/**
	 * @see com.ellelia.xtest.flowanalysis.rules.RuleEnforcer#enforce0(IControlFlowElement, IProgressMonitor)
   */
  @Override
  protected void enforce0 (IControlFlowElement element, IProgressMonitor progressMonitor) {
    // Real analysis runs only when the imitator answers exactly Boolean.FALSE; TRUE or null both
    // skip the element.
    if (!Boolean.FALSE.equals(_imitator.imitate(element)))
      return;

    AssertionRuleFragment[] aHotSpotMatchers = getAssertionFragments();

    for (AssertionRuleFragment assertionFragment : aHotSpotMatchers) {
      if (assertionFragment.match(element, null)) {
        notifySuspiciousPointFound(element, null);

        // Cancellation is checked after each match, and the remaining fragments are then left
        // unmatched.
        if (progressMonitor.isCanceled()) {
          break;
        }
        
        getViolationSearchMeter().start();

        try {
          buildPaths(assertionFragment, element, progressMonitor);
        }
        finally {
          // The meter is stopped and the finished notification sent even if path building throws.
          getViolationSearchMeter().stop();
          notifySuspiciousPointAnalysisFinished(element);
        }

        // State is cleared after each matched fragment and once more at the end, so nothing
        // collected for one fragment or element carries into the next.
        reset();
      }
    }

    reset();
	}

	/**
	 * @see com.ellelia.xtest.flowanalysis.rules.RuleEnforcer#getPresentationProvider(com.ellelia.xtest.flowanalysis.ruleengine.IViolation)
	 */
	@Override
  public IPresentationProvider getPresentationProvider (IViolation violation) {
    if (UConfiguration.FA_DEBUG_MODE) {
      // Both providers cast the violation, so any type other than BackwardRuleViolation fails with
      // ClassCastException.
      return new DebugViolationTrackedVariablesProvider((BackwardRuleViolation)violation);
    }
    else {
      return new ViolationTrackedVariablesProvider((BackwardRuleViolation)violation);
    }
  }

  protected boolean isGrouppedCompletionPossible () {
    return false;
  }

  private void buildPaths(AssertionRuleFragment assertionFragment, IControlFlowElement element, IProgressMonitor progressMonitor) {
    // A new collector per search means definitions gathered in earlier searches are not seen.
    _tempVarsCollector = new TemporaryVarsDefinitionsCollector();
    RuleViolationsChecker violationsChecker = createViolationsChecker(assertionFragment);

    BreadthFirstPathBuilder pathBuilder = _pathBuilderFactory.createPathBuilder(this.getPathBuildingEnvironment(), null);

    pathBuilder.addPathGrowthListener(violationsChecker);
    pathBuilder.addPathGrowthListener(_tempVarsCollector);
    // The same checker also serves as the method analysis guide for this builder.
    pathBuilder.setMethodAnalysisGuide(violationsChecker);
    pathBuilder.addPathValidator(this.getTimeValidator());

    FlowPath startingPath = pathBuilder.createStartingPath(element);

    // A fragment message is stored on the starting path's state, which is created first if the
    // path has none, as the violation point message.
    if (assertionFragment.getFragmentMessage() != null) {
      State state = startingPath.getState();
      if (state == null) {
        startingPath.setState(state = new State());
      }

      state.setViolationPointMessage(assertionFragment.getFragmentMessage());
    }

    pathBuilder.buildPaths(startingPath, progressMonitor);
  }

  private RuleViolationsChecker createViolationsChecker(AssertionRuleFragment assertionFragment) {
    return new RuleViolationsChecker(this, assertionFragment, this, _tempVarsCollector);
  }

	@Override
	protected IViolationValidator createViolationValidator() {
		return new StandardViolationValidator(this) {
			@Override
			protected IPathBeginningCompleter getPathBeginningCompleter() {
				// A new depth-first builder is created on each call and given the current
				// collector and time validator, like the search builder.
				ReusableDepthFirstPathBuilder pathBuilder = _pathBuilderFactory.
						createDepthFirstPathBuilder(BackwardRuleEnforcer.this.getPathBuildingEnvironment());
        pathBuilder.addPathGrowthListener(_tempVarsCollector);
        pathBuilder.addPathValidator(BackwardRuleEnforcer.this.getTimeValidator());

				return new BackwardPathBeginningCompleter(pathBuilder, BackwardRuleEnforcer.this);
			}

			public List<IPathElement> calculateCheckPointList(FlowPath path) {
				// No check point list is computed for backward paths, so callers receive null.
				return null;
			}
		};
	}

  /**
   * Path growth listener that collects temporary variable definitions from each element
   * added to a path.
   */
  private static final class TemporaryVarsDefinitionsCollector extends TempVarDefinitionsCollector
    implements IPathGrowthListener
  {
    TemporaryVarsDefinitionsCollector() {}

    @Override
    public PathBuildingInstruction pathGrown(PathGrowthEvent event) {
      // Each element a builder adds is passed to addDefinition, and growth always continues.
      addDefinition(event.getLastAdded().getPathElement());
      return PathBuildingInstruction.CONTINUE_PATH;
    }

    @Override
    public boolean isNotNull() {
      return true;
    }
  }
}
