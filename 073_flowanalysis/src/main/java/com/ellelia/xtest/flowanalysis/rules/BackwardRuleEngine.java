/*
 * Specializes the rule engine for backward analysis: it stores the backward path builder factory,
 * supplies backward simulation direction and a backward path-beginning completer, and wires in a
 * suspicious-point simulator. The public constructor creates that simulator, and the private
 * constructor gives it a back-reference to the engine. The simulator then uses the engine to build
 * a one-element starting path for each candidate element and simulates it backward to ask the
 * rule's matcher whether the element is suspicious.
 */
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
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.BackwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;

import java.util.ArrayList;
import java.util.List;

/**
 * Specific for backward analyser extension of rule engine.
 * 
 */
public class BackwardRuleEngine extends RuleEngine {

  @Override
  public IPathBuilderFactory getBackwardPathBuilderFactory() {
    return _backwardPathBuilderFactory;
  }

  /**
   * Assigned only after the super constructor returns, so the getter above yields null while the
   * super constructor is still running.
   */
  private final IPathBuilderFactory _backwardPathBuilderFactory;

  /**
   * Creates enforce engine.
   * @param ruleEnforcer rule enforcer
   * @param ruleRunnerFactory rule runner factory
   * @param backwardPathBuilderFactory backward path builder factory
   * @param forwardPathBuilderFactory forward path builder factory
   * @param pathBuildingEnvironment path building environment
   * @param pathBuilderListener path builder listener
   * @param timeValidator time validator
   * @param pathCompleterPathLengthValidator path length validator
   * @param pathLengthValidator path length validator
   */
  public BackwardRuleEngine( SimulationBasedRuleEnforcer ruleEnforcer, //
                             IRuleRunnerFactory ruleRunnerFactory, //
                             IPathBuilderFactory backwardPathBuilderFactory, //
                             IPathBuilderFactory forwardPathBuilderFactory, //
                             PathBuildingEnvironment pathBuildingEnvironment, //
                             IPathBuilderListener pathBuilderListener, //
                             ITimeValidator timeValidator, //
                             IPathGrowthListener pathCompleterPathLengthValidator, //
                             IPathLengthValidator pathLengthValidator ) {
    // Delegates to the private constructor so that the simulator instance is created here and can
    // be handed both to the superclass and to the post-construction wiring below.
    this( ruleEnforcer, //
          ruleRunnerFactory, //
          backwardPathBuilderFactory, //
          forwardPathBuilderFactory, //
          pathBuildingEnvironment, //
          pathBuilderListener, //
          timeValidator, //
          pathCompleterPathLengthValidator, //
          pathLengthValidator, //
          new BackwardSuspiciousPointSearchSimulator() );
  }

  /**
   * Creates enforce engine.
   * @param ruleEnforcer rule enforcer
   * @param ruleRunnerFactory rule runner factory
   * @param backwardPathBuilderFactory backward path builder factory
   * @param forwardPathBuilderFactory forward path builder factory
   * @param pathBuildingEnvironment path building environment
   * @param pathBuilderListener path builder listener
   * @param timeValidator time validator
   * @param pathCompleterPathLengthValidator path length validator
   * @param pathLengthValidator path length validator
   * @param suspiciousPointSimulator simulator
   */
  private BackwardRuleEngine( SimulationBasedRuleEnforcer ruleEnforcer, //
                              IRuleRunnerFactory ruleRunnerFactory, //
                              IPathBuilderFactory backwardPathBuilderFactory, //
                              IPathBuilderFactory forwardPathBuilderFactory, //
                              PathBuildingEnvironment pathBuildingEnvironment, //
                              IPathBuilderListener pathBuilderListener, //
                              ITimeValidator timeValidator, //
                              IPathGrowthListener pathCompleterPathLengthValidator, //
                              IPathLengthValidator pathLengthValidator, //
                              BackwardSuspiciousPointSearchSimulator suspiciousPointSimulator ) {
    // The superclass receives the forward factory before the backward one, which is the reverse of
    // this constructor's parameter order.
    super( ruleEnforcer, //
           ruleRunnerFactory, //
           forwardPathBuilderFactory, //
           backwardPathBuilderFactory, //
           pathBuildingEnvironment, //
           pathBuilderListener, //
           timeValidator, //
           pathCompleterPathLengthValidator, //
           pathLengthValidator, //
           suspiciousPointSimulator );
    // The simulator needs this engine to build its starting paths, so this wiring must happen
    // before process or getSuspiciousPath is called on it; otherwise _enforceEngine is still null.
    suspiciousPointSimulator.setEnforceEngine( this );

    _backwardPathBuilderFactory = backwardPathBuilderFactory;
  }

  @Override
  protected AbstractPathBeginningCompleter createPathBeginningCompleter() {
    return new BackwardPathBeginningCompleter();
  }

  @Override
  protected SimulationDirection getSimulationDirection() {
    return BackwardSimulationDirection.INSTANCE;
  }

  /**
   * Path Beginning completter for backward analyser.
   * 
   */
  private class BackwardPathBeginningCompleter extends PathBeginningCompleter {

    @Override
    public List<IPathElement> calculateCheckPointList( FlowPath path ) {
      // Each call-stack entry is cast to MethodExit. The cast throws if an entry is of any other
      // element type.
      CallStack callStack = path.getBackwardContext().getCallStack();
      // The list is sized to the stack and filled in stack index order. For example, a stack of
      // two exits yields the method-entering elements of those two methods in the same order, and
      // an empty stack yields an empty list.
      List<IPathElement> result = new ArrayList<IPathElement>( callStack.size() );
      for( int i = 0, size = callStack.size(); i < size; i++ ) {
        result.add( UPathElement.getMethodEntering( (MethodExit)callStack.get( i ) ) );
      }
      return result;
    }

    protected void setupStates( FlowPath pathBegining, IViolation violation ) {
      // The violating path's state is copied onto the path beginning only for one-element path
      // violations; for any other violation the path beginning keeps its own state.
      if( violation.isOneElementPathViolation() ) {
        pathBegining.setState( violation.getPath().getFlowPath().getState() );
      }
    }

    protected boolean isViolationPoint( SimulationBasedRuleEnforcer.RuleState ruleState, IFlowPathElementPointer pathElement ) {
      // The rule state is ignored. An element counts as the violation point exactly when it is the
      // last element of the path.
      return !pathElement.hasNext();
    }

    protected boolean tryToContinueConflictPaths( Violation violation ) {
      // Conflict paths are never continued in backward mode.
      return false;
    }
  }

  /**
   * Implementation of suspicious point search simulator. For backward analysis it will run backward
   * simulation.
   * 
   */
  private final static class BackwardSuspiciousPointSearchSimulator implements ISuspiciousPointSearchSimulator {

    BackwardSuspiciousPointSearchSimulator() {
      _simulator = new OneElementSimulator( BackwardSimulationDirection.INSTANCE );
    }

    public boolean process( IPathElement element, SimulationBasedRuleEnforcer ruleEnforcer ) {
      // The element is remembered so that getSuspiciousPath and getSuspiciousPaths later rebuild
      // the starting path for this same element.
      _currentElement = element.getCfgElement();
      FlowPath oneElementPath = getSuspiciousPath();
      SimulationBasedRuleEnforcer.RuleState state = ruleEnforcer.createRuleState( oneElementPath );
      // The matcher is activated before the simulation runs, so that it observes the one backward
      // step over the path's first element.
      SuspiciousPointMatcher matcher = state.activateSPMatcher();
      _simulator.process( oneElementPath.getSimulationContext(), oneElementPath.getFirstElementPointer() );
      // The result depends solely on the matcher's verdict after that single-element simulation.
      return matcher.suspiciousPointFound();
    }

    public FlowPath[] getSuspiciousPaths() {
      return new FlowPath[]{ getSuspiciousPath() };
    }

    public FlowPath getSuspiciousPath() {
      // Before the first process call, _currentElement is still null and is passed as such to
      // createStartingPath.
      return _enforceEngine.createStartingPath( _currentElement );
    }

    private void setEnforceEngine( BackwardRuleEngine enforceEngine ) {
      _enforceEngine = enforceEngine;
    }

    private final OneElementSimulator _simulator;

    /**
     * Holds the control flow element from the most recent process call.
     */
    private IControlFlowElement _currentElement = null;

    private BackwardRuleEngine _enforceEngine = null;

  }
}
