package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.ITimeValidator;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.OneElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule engine of forward rule enforcers: suspicious points are searched by simulating one element
 * forward and violations by building paths forward from them.
 */
public class ForwardRuleEngine extends RuleEngine {

  /**
   * Kept here because the superclass receives the forward factory in both factory slots. This
   * field is what getBackwardPathBuilderFactory returns.
   */
  private final IPathBuilderFactory _backwardPathBuilderFactory;

  /**
   * Creates enforce engine.
   * @param ruleEnforcer rule enforcer
   * @param ruleRunnerFactory rule runner factory
   * @param forwardPathBuilderFactory forward path builder factory
   * @param backwardPathBuilderFactory backward path builder factory
   * @param pathBuildingEnvironment path building environment
   * @param pathBuilderListener path builder listener
   * @param timeValidator time validator
   * @param pathCompleterPathLengthValidator path length validator of completed paths
   * @param pathLengthValidator path length validator
   */
  public ForwardRuleEngine( SimulationBasedRuleEnforcer ruleEnforcer,
                            IRuleRunnerFactory ruleRunnerFactory,
                            IPathBuilderFactory forwardPathBuilderFactory,
                            IPathBuilderFactory backwardPathBuilderFactory,
                            PathBuildingEnvironment pathBuildingEnvironment,
                            IPathBuilderListener pathBuilderListener,
                            ITimeValidator timeValidator,
                            IPathGrowthListener pathCompleterPathLengthValidator,
                            IPathLengthValidator pathLengthValidator ) {
    // The simulator is created here so that the private constructor can hand it to the superclass
    // and then give it this engine. This cannot be passed before the superclass call.
    this( ruleEnforcer, ruleRunnerFactory, forwardPathBuilderFactory, backwardPathBuilderFactory,
          pathBuildingEnvironment, pathBuilderListener, timeValidator, pathCompleterPathLengthValidator,
          pathLengthValidator, new ForwardSuspiciousPointSearchSimulator() );
  }

  private ForwardRuleEngine( SimulationBasedRuleEnforcer ruleEnforcer,
                             IRuleRunnerFactory ruleRunnerFactory,
                             IPathBuilderFactory forwardPathBuilderFactory,
                             IPathBuilderFactory backwardPathBuilderFactory,
                             PathBuildingEnvironment pathBuildingEnvironment,
                             IPathBuilderListener pathBuilderListener,
                             ITimeValidator timeValidator,
                             IPathGrowthListener pathCompleterPathLengthValidator,
                             IPathLengthValidator pathLengthValidator,
                             ForwardSuspiciousPointSearchSimulator suspiciousPointSimulator ) {
    // Paths of forward rules are built with the forward factory, which is the second factory
    // argument of the superclass.
    super( ruleEnforcer,
           ruleRunnerFactory,
           forwardPathBuilderFactory,
           forwardPathBuilderFactory,
           pathBuildingEnvironment,
           pathBuilderListener,
           timeValidator,
           pathCompleterPathLengthValidator,
           pathLengthValidator,
           suspiciousPointSimulator );
    // Until this is set, getSuspiciousPath has no engine to build paths with.
    suspiciousPointSimulator.setEnforceEngine( this );
    _backwardPathBuilderFactory = backwardPathBuilderFactory;
  }

  @Override
  public IPathBuilderFactory getBackwardPathBuilderFactory() {
    return _backwardPathBuilderFactory;
  }

  @Override
  protected AbstractPathBeginningCompleter createPathBeginningCompleter() {
    return new ForwardPathBeginningCompleter();
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    return ForwardSimulationDirection.INSTANCE;
  }

  /**
   * Path beginning completer for forward analysis: the beginning of a violation path is completed
   * through the calls that were active at its suspicious point.
   */
  private class ForwardPathBeginningCompleter extends PathBeginningCompleter {

    /**
     * Check points are the calls active at the path beginning, in call stack order, followed by
     * the first element of the path itself.
     */
    @Override
    public List<IPathElement> calculateCheckPointList( FlowPath path ) {
      List<IPathElement> result = new ArrayList<IPathElement>();
      // Without a forward context, only the first path element is checked.
      if( path.getForwardContext() != null ) {
        CallStack callStack = path.getForwardContext().getCallStack();
        for( int i = 0, size = callStack.size(); i < size; i++ ) {
          result.add( callStack.get( i ) );
        }
      }
      result.add( path.getFirstPathElement() );
      return result;
    }

    @Override
    protected void setupStates( FlowPath pathBegining, IViolation violation ) {
      // As for backward rules, only a one-element violation carries its state over.
      if( violation.isOneElementPathViolation() ) {
        pathBegining.setState( violation.getPath().getFlowPath().getState() );
      }
    }

    /**
     * Going forward, the violation point is the element where the active listener reported the
     * violation.
     */
    @Override
    protected boolean isViolationPoint( SimulationBasedRuleEnforcer.RuleState ruleState,
                                        IFlowPathElementPointer pathElement ) {
      // Decided by the listener state alone. A rule state without a listener never yields a
      // violation point.
      RuleListener listener = ruleState.getRuleListener();
      return listener != null && listener.hasViolation();
    }
  }

  /**
   * Suspicious point search of forward rules: the element is simulated forward on a one-element
   * path with the suspicious point matcher active.
   */
  private static final class ForwardSuspiciousPointSearchSimulator implements ISuspiciousPointSearchSimulator {

    private final OneElementSimulator _simulator = new OneElementSimulator( ForwardSimulationDirection.INSTANCE );
    /**
     * Set by process and read by getSuspiciousPaths, so the latter gives paths for the element
     * last processed.
     */
    private IControlFlowElement _currentElement = null;
    private ForwardRuleEngine _enforceEngine = null;

    ForwardSuspiciousPointSearchSimulator() {
      // engine is set after construction
    }

    @Override
    public boolean process( IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer ) {
      _currentElement = element.getCfgElement();
      FlowPath oneElementPath = getSuspiciousPath();
      SimulationBasedRuleEnforcer.RuleState state = ruleEnforcer.createRuleState( oneElementPath );
      // Activated before the simulation, so the matcher observes the simulation of this one
      // element.
      SuspiciousPointMatcher matcher = state.activateSPMatcher();
      _simulator.process( oneElementPath.getSimulationContext(), oneElementPath.getFirstElementPointer() );
      return matcher.suspiciousPointFound();
    }

    @Override
    public FlowPath[] getSuspiciousPaths() {
      // A new starting path is built on each call; it is not the one simulated in process.
      return new FlowPath[] { getSuspiciousPath() };
    }

    public FlowPath getSuspiciousPath() {
      return _enforceEngine.createStartingPath( _currentElement );
    }

    private void setEnforceEngine( ForwardRuleEngine enforceEngine ) {
      _enforceEngine = enforceEngine;
    }
  }
}
