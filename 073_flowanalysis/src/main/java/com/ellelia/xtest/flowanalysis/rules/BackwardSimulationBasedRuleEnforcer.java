package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractDependency;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.ImportantValuesProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * Base class for all simulation-based, backward rule enforcer.<br/>
 * Relies on the fact, that for violation is determined at first <i>detection point</i> -
 * expression that should trigger the message and then inspected <i>backward</i> for path to
 * violating it.
 * 
 * @see com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector
 * 
 */
public abstract class BackwardSimulationBasedRuleEnforcer extends SimulationBasedRuleEnforcer {

  /**
   * Constructor for rule extensions.
   * 
   * @param parameters configuration parameters map
   */
  protected BackwardSimulationBasedRuleEnforcer( ParameterizableMap parameters ) {
    super( parameters );
  }

  /**
   * @param parameters configuration parameters map
   * @param ruleDescriptor rule descriptor
   */
  protected BackwardSimulationBasedRuleEnforcer( ParameterizableMap parameters, //
                                                 IRuleDescriptor ruleDescriptor ) {
    super( parameters, //
           ruleDescriptor );
  }

  //
  // SimulationBasedRuleEnforcer
  //

  @Override
  public final PathDirection getPathDirection() {
    return PathDirection.BACKWARD;
  }

  @Override
  protected RuleEngine createRuleEngine( IPathBuilderFactory forwardPathBuilderFactory, //
                                         IPathBuilderFactory backwardPathBuilderFactory, //
                                         IRuleRunnerFactory ruleRunnerFactory ) {
    return new BackwardRuleEngine( this, //
                                   ruleRunnerFactory, //
                                   backwardPathBuilderFactory, //
                                   forwardPathBuilderFactory, //
                                   getPathBuildingEnvironment(), //
                                   getPathBuilderListener(), //
                                   getTimeValidator(), //
                                   getPathCompleterPathLengthValidator(), //
                                   getPathLengthValidator() );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new TwoPassesPresentationProvider( new ImportantValuesProvider( violation, this ) );
  }

  /**
   * Returns specific for backward path length validator.
   * @param maxPathLength maximum path length
   * @param pathLengthValidationInstruction Path building instruction that is send on to long paths.
   * @return backward path length validator
   */
  @Override
  protected IPathLengthValidator createPathLengthValidator( int maxPathLength, //
                                                            PathBuildingInstruction pathLengthValidationInstruction ) {
    return new BackwardPathLengthValidator( maxPathLength, //
                                            pathLengthValidationInstruction );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new BackwardRuleState( startingPath, trackedSetFactory );
  }

  //
  // protected
  //

  /**
   * Base class for matchers used to detect suspicious elements.
   */
  protected static abstract class SuspiciousElementMatcher extends BackwardSuspiciousPointMatcher {

    protected SuspiciousElementMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void preInitialization( IPathElement element ) {
      ISimpleExpression suspiciousExpression = matchElement( element );
      //add a tracked region if the expression is an lvalue
      if( suspiciousExpression instanceof ILValue ) {
        // Only lvalues name a region that can be tracked; other or null expressions add nothing
        // but still reach the superclass initialization below.
        addTracked( USimulationState.getRegionNoListening( getSimulationContext(), (ILValue)suspiciousExpression ) );
      }

      // Runs after the region is added, so the base matcher initializes with the tracked set
      // already filled.
      super.preInitialization( element );

    }

    /**
     * Returns the expression that should be tracked or <code>null</code> if the passed element is not the
     * suspicious element.
     * @param element a path element that is being processed.
     * @return the expression that should be tracked or <code>null</code> if the passed element is not
     *         the suspicious element.
     */
    protected abstract ISimpleExpression matchElement( IPathElement element );
  }

  /**
   * Base class for facts propagation detectors.
   */
  protected static abstract class FactsPropagationDeclaringDetector extends BackwardViolationDetector {

    protected FactsPropagationDeclaringDetector( RuleState ruleState ) {
      super( ruleState );
    }

    public void formulaFactFound( Region lhsRegion, Formula formula ) {
      propagate( lhsRegion, formula );
    }

    /**
     * Loop assignments are propagated like formulas; the simpleAssignment flag plays no part here.
     */
    public void assignmentInLoopFound( Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment ) {
      propagate( lhsRegion, dependency );
    }

    private void propagate( Region lhsRegion, AbstractDependency val ) {
      // Collects, from the current state, the tracked regions reached from the left-hand side,
      // passing every value through in both directions so the dependency spreads tracking to all
      // regions it involves.
      TrackedRegionsCollector facts = new TrackedRegionsCollector( getState(), lhsRegion );
      facts.handleTransition( TrackedRegionsCollector.ALL_VALUES_TRAVERSER, TrackedRegionsCollector.ALL_VALUES_TRAVERSER, val );
    }
  }

  /**
   * Rule state for simulation-based rules.
   * 
   */
  public class BackwardRuleState extends RuleState {

    public BackwardRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    /**
     * In backward analysis the suspicious point is where the path started, which is its last
     * element.
     */
    @Override
    protected IFlowPathElementPointer getSuspiciousPointElement() {
      return getPath().getLastElementPointer();
    }

    /**
     * Returns region that need to be tracked to ensure correct processing flow between rule and path builder.
     * @return region that need to be tracked.
     */
    public Region getTrackedRegion() {
      // Created lazily once per rule state as an uninitialized boolean region and then reused, so
      // every caller sees the same region object.
      if( _trackedRegion == null ) {
        _trackedRegion = FakeRegionsFactory.createUninitialized( getLanguageDialect().getPrimitiveBoolean() );
      }
      return _trackedRegion;
    }

    private ScalarRegion _trackedRegion = null;
  }

  /**
   * Class that cancels computations that will most likely result in too long paths. 
   *
   */
  private class BackwardPathLengthValidator extends PathLengthValidator {

    private BackwardPathLengthValidator( int maxPathLength, PathBuildingInstruction cancelInstruction ) {
      super( maxPathLength, //
             cancelInstruction );
    }

    @Override
    public PathBuildingInstruction pathGrown( PathGrowthEvent event ) {
      // Only steps that leave to an unknown caller at a method call get this check; all other
      // growth falls back to the ordinary length limit.
      if( event.exitedToUnknownCallPoint() ) {
        IFlowPathElementPointer pointer = event.getLastAdded();
        IControlFlowElement cfe = pointer.getPathElement().getCfgElement();
        if( cfe instanceof IMethodCall ) {
          int pathSize = event.getPath().getSize();
          int complexity = cfe.getCfg().getComplexity();
          // Cheap bound first: if complexity plus current length stays within twice the maximum,
          // continue. For example with a maximum of 50 and a path of 60, a complexity of 30 gives
          // 90, under 100, so the path continues.
          if( complexity + pathSize > 2 * _maximumPathLength ) {
            // Only when the cheap bound fails is the shortest distance to the call computed;
            // cancel only if even that exceeds twice the maximum.
            int shortestDistance = cfe.getCfg().getShortestDistance( cfe );
            if( shortestDistance + pathSize > 2 * _maximumPathLength ) {
              return _cancelInstruction;
            }
          }
          // Returned even when within limits, so at such calls the superclass length check is
          // skipped entirely.
          return PathBuildingInstruction.CONTINUE_PATH;
        }
      }
      return super.pathGrown( event );
    }
  }
}
