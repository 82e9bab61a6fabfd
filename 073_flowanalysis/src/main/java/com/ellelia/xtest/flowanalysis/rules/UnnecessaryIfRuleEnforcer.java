/*
 * Reports if statements whose condition always took the same branch during symbolic path
 * simulation. While each path is simulated, the detector records every eligible if in a then map
 * or an else map and keeps one example path. Once an if is seen going both ways, or with a
 * non-constant value, it is marked in both maps. After all paths are built, postBuildPaths reports
 * each if found in only one map, except those on elements with cancelled paths or reached while a
 * lock was held, and then clears the maps. A path builder listener counts finish and cancel
 * reasons in a shared static collector and logs paths for configured methods.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FALoggingOptions;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.SimpleExpressionDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UnnecessaryIfRuleEnforcer extends UnnecessaryConditionRuleEnforcer {

  /**
   * Defines if violations should be reported on constant conditions.
   */
  public static final String VIOLATE_ON_CONSTANT_CONDITION = "violateOnConstantCondition"; //$NON-NLS-1$

  /**
   * Holds the value of the VIOLATE_ON_CONSTANT_CONDITION parameter.
   */
  private final boolean _bViolateOnConstantCondition;

  /**
   * Private class data
   */
  private boolean _bShouldLogPath = false;
  /**
   * Maps each if seen taking the then branch to a clone of the first path that took it. A null
   * value means the if is also marked in the else map, so it is never reported. Insertion order
   * sets the order of the reports.
   */
  private Map<IIfStatement, FlowPath> _conditionalsEnteringThen = new LinkedHashMap<IIfStatement, FlowPath>();
  /**
   * Mirror of the then map, for conditions that simulated to false.
   */
  private Map<IIfStatement, FlowPath> _conditionalsEnteringElse = new LinkedHashMap<IIfStatement, FlowPath>();

  /**
   * A single listener instance is returned for every build, so statistics and path logging apply
   * to all paths of this enforcer.
   */
  private NotifyCancelledPathsWithLoggingPathBuilderListener _pathBuilderListener = new NotifyCancelledPathsWithLoggingPathBuilderListener();


  public UnnecessaryIfRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    // A missing parameter defaults to false, so conditions that are literal constants are skipped
    // unless the parameter enables them.
    _bViolateOnConstantCondition = parameters.getBooleanValue( VIOLATE_ON_CONSTANT_CONDITION ) != null
                                       ? parameters.getBooleanValue( VIOLATE_ON_CONSTANT_CONDITION ).booleanValue()
                                       : false;
  }



  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    return new UnnecessaryIfViolationDetector( state );
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  @Override
  protected SimulationBasedRuleEnforcer.RuleState createRuleState( FlowPath startingPath,
      SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
    return new UnnecessaryIfRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected void postBuildPaths() {

    // Both sets are read only after path building finishes, when the branch maps hold every path's
    // result.
    Set<IControlFlowElement> elementsWithCancelledPaths = getElementsWithCancelledPaths();
    Set<IConditional> conditionalsInsideLocks = getConditionalsInsideLocks();

    // Runs both ways round, so ifs that only took then and ifs that only took else are both
    // reported. The call with the then map first reports with branch value true.
    lookForViolations( _conditionalsEnteringThen, _conditionalsEnteringElse,
          elementsWithCancelledPaths, conditionalsInsideLocks );
    lookForViolations( _conditionalsEnteringElse, _conditionalsEnteringThen,
          elementsWithCancelledPaths, conditionalsInsideLocks );

    // Cleared before the superclass step so that recorded ifs do not carry into a later build on
    // this enforcer, since the maps are enforcer fields.
    _conditionalsEnteringThen.clear();
    _conditionalsEnteringElse.clear();

    super.postBuildPaths();
  }

  /**
   * Looks for violations by checking all if conditionals that were entered in the analyzed
   * branch and weren't in the other branch of analyzed code.
   *
   * @param firstBranchMap
   *           map that holds if statements that were processed in the analyzed code branch and
   *           an example path for each of these statements
   * @param secondBranchMap
   *           map that holds if statements that were processed in other code branch
   * @param elementsWithCancelledPath
   *           elements with cancelled paths
   * @param conditionalsInsideLocks
   *           set that holds all if statements that were processed inside locks
   */
  private void lookForViolations( Map<IIfStatement, FlowPath> firstBranchMap,
      Map<IIfStatement, FlowPath> secondBranchMap, Set<IControlFlowElement> elementsWithCancelledPath,
      Set<IConditional> conditionalsInsideLocks ) {
    // True when reporting ifs that always took then. The dumper turns it into the branch text of
    // the message.
    boolean bValue = firstBranchMap == _conditionalsEnteringThen;
    for( Map.Entry<IIfStatement, FlowPath> entry : firstBranchMap.entrySet() ) {
      IIfStatement conditional = entry.getKey();
      // Null paths are only ever stored in both maps at once. So an if that passes the check on
      // the other map here always has a non-null cloned example path.
      if( !secondBranchMap.containsKey( conditional ) && !elementsWithCancelledPath.contains( conditional ) &&
          !conditionalsInsideLocks.contains( conditional ) ) {
        FlowPath path = entry.getValue();
        SimpleExpressionDumper dumper = new SimpleExpressionDumper();
        String sMessage = null;
        String presentationExpression = dumper.getPresentationForExpression( path, conditional.getControlValue(), null );
        // Conditions the dumper cannot present are skipped without a violation.
        if( presentationExpression == null ) {
          continue;
        }
        // Literal constant conditions use the second message pattern, with the constant's source
        // text when it is non-null and the dumped form otherwise. All other conditions use the
        // first pattern.
        if( conditional.getControlValue() instanceof Constant ) {
          Constant constant = (Constant) conditional.getControlValue();
          String constantExpression = constant.getExpression();
          String msg = constantExpression == null ? presentationExpression : constantExpression;
          sMessage = MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1], getControlValue( msg ),
              dumper.getBranchValue( bValue ) );
        }
        else {
          sMessage = MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0], getControlValue( presentationExpression ),
              dumper.getBranchValue( bValue ) );
        }
        Violation violation = createViolation( this, false, null, conditional.getControlValue(), sMessage, path );
        reportViolation( violation );
      }
    }
  }

  /**
   * Wraps the expression in double quotes for the message, so x > 0 becomes "x > 0".
   */
  private String getControlValue( String expression ) {
    return "\"" + expression + "\""; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * True only when debug path logging is on and the name of the method where the path begins
   * exactly equals one of the configured names.
   */
  private boolean shouldLogPath() {
    if( !FALoggingOptions.INSTANCE.isDebugPathsLogging() ) {
      return false;
    }
    String[] asMethods = FALoggingOptions.INSTANCE.getMethodsForDebugPathsLogging();
    // A single empty entry means no method was configured, so nothing is logged.
    if( asMethods.length == 1 && asMethods[0].length() == 0 ) {
      return false;
    }
    String sMethodName = getPathBeginning().getCfgElement().getCfg().getMethod().getName();
    for( String sMethod : asMethods ) {
      if( sMethodName.equals( sMethod ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Violation detection logic of the rule runner
   */
  private final class UnnecessaryIfViolationDetector extends UnnecessaryConditionViolationDetector {

    protected UnnecessaryIfViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
      super( ruleState );
      // Stored in the enforcer field that the listener reads, so the listener follows the method
      // of the most recently created detector.
      _bShouldLogPath = shouldLogPath();
      if( _bShouldLogPath ) {
        Logger.getParasoftLogger().info( "Logging is on for method " + //$NON-NLS-1$
                                         getPathBeginning().getCfgElement().getCfg().getMethod().getName() );
      }
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      UnnecessaryIfRuleState ruleState = (UnnecessaryIfRuleState)getState();
      // Tracks lock nesting on the rule state. Each acquire adds one and each release subtracts
      // one, so after two acquires and one release the level is 1 and ifs still count as inside a
      // lock.
      if( element instanceof IAcquireLockElement ) {
        ruleState._lockLevel++;
      }
      else if( element instanceof IReleaseLockElement ) {
        ruleState._lockLevel--;
      }
      // Only ifs in the analysed method's own frame (call stack size at most one) are tracked, and
      // only when they are not flagged as macro, compiler-generated, dynamic cast or switch case
      // code.
      if( element instanceof IIfStatement
          && getPath().getSimulationState().getEnvironment().getCallsStackVariables().size() <= 1
          && !UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.MACROS )
          && !UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.COMPILER_GENERATED )
          && !UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.L_FLAG_DYNAMIC_CAST )
          && !UCfeFlags.testFlag( element.getCfgElement(), UCfeFlags.SWITCH_CASE_CODE ) ) {
        IIfStatement ifStatement = (IIfStatement) element;
        // An if under a held lock is noted so that postBuildPaths skips it, but it is still
        // entered in the branch maps below.
        if( ruleState._lockLevel > 0 ) {
          getConditionalsInsideLocks().add( ifStatement );
        }
        ISimpleExpression controlValue = ifStatement.getControlValue();
        // Conditions that are literal constants are only passed on to the superclass unless the
        // constant-condition parameter is set.
        if( controlValue instanceof Constant && !_bViolateOnConstantCondition ) {
          return super.preSimulation( element );
        }
        // The control value is evaluated in the current simulation context. Only a primitive
        // constant result decides a single branch.
        Value value = USimulationState.getValue( getSimulationContext(), controlValue );
        if( value instanceof PrimitiveConstant ) {
          PrimitiveConstant constant = (PrimitiveConstant) value;
          if( constant.isTrue() ) {
            // If an earlier path saw this if as false, it now goes both ways. For example, path
            // one stores else with a path, then path two sees true and both maps get null.
            if( _conditionalsEnteringElse.containsKey( ifStatement ) ) {
              _conditionalsEnteringThen.put( ifStatement, null );
              _conditionalsEnteringElse.put( ifStatement, null );
            }
            else if( !_conditionalsEnteringThen.containsKey( ifStatement ) ) {
              // The first true sighting keeps a clone of the current path as the violation's
              // example. Later true sightings leave that path unchanged.
              _conditionalsEnteringThen.put( ifStatement, getPath().clone() );
            }
          }
          else {
            if( _conditionalsEnteringThen.containsKey( ifStatement ) ) {
              _conditionalsEnteringThen.put( ifStatement, null );
              _conditionalsEnteringElse.put( ifStatement, null );
            }
            else if( !_conditionalsEnteringElse.containsKey( ifStatement ) ) {
              _conditionalsEnteringElse.put( ifStatement, getPath().clone() );
            }
          }
        }
        else {
          // A non-constant value means either branch may run, so the if is marked in both maps and
          // never reported.
          _conditionalsEnteringThen.put( ifStatement, null );
          _conditionalsEnteringElse.put( ifStatement, null );
        }
        return super.preSimulation( element );
      }
      return super.preSimulation( element );
    }
  }

  /**
   * State of the violation detector logic
   */
  protected class UnnecessaryIfRuleState extends SimulationBasedRuleEnforcer.RuleState {

    /**
     * Lock nesting depth along this state's path. It starts at 0 and a value above 0 means a lock
     * is held.
     */
    protected int _lockLevel = 0;

    public UnnecessaryIfRuleState( FlowPath path, SimulationBasedRuleEnforcer.ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }
  }

  /**
   * Logger for statistics regarding count of paths finished / cancelled.
   */
  public static class CancelledPathsStatsCollector {

    /**
     * Map to store the count of different finishing / cancelling reasons
     */
    private static Map<String, Integer> _cancelledPathsCounter = new HashMap<String, Integer>();

    /**
     * Method to log statistics collected in this session.
     */
    public static void logStatistics() {
      // Logs nothing when no event has been counted yet.
      if( _cancelledPathsCounter.size() == 0 ) {
        return;
      }
      Logger.getParasoftLogger().info( "Paths finished / cancelled statistics:" ); //$NON-NLS-1$
      for( Map.Entry<String, Integer> entry : _cancelledPathsCounter.entrySet() ) {
        Logger.getParasoftLogger().info( entry.getKey() + " : " + entry.getValue() ); //$NON-NLS-1$
      }
    }

    /**
     * Method to add any statistic to the statistics collector.
     *
     * @param sDescription
     *           statistic description
     */
    private static void addStatistic( String sDescription ) {
      synchronized( CancelledPathsStatsCollector.class ) {
        // A missing key starts at 0, so the first occurrence of a description stores 1.
        Integer val = _cancelledPathsCounter.get( sDescription );
        if( val == null ) {
          val = 0;
        }
        _cancelledPathsCounter.put( sDescription, val + 1 );
      }
    }
  }

  /**
   * Sub class of NotifyCancelledPathsPathBuilderListener that adds statistics reporting to the
   * pathFinished, pathCancelled, pathBuildingCancelled methods.
   */
  protected class NotifyCancelledPathsWithLoggingPathBuilderListener
                                                    extends UnnecessaryConditionRuleEnforcer.NotifyCancelledPathsPathBuilderListener {

    protected NotifyCancelledPathsWithLoggingPathBuilderListener() {
    }

    @Override
    public void pathFinished( FinishedFlowPath path ) {
      super.pathFinished( path );
      // The finishing indicator is part of the key, so each distinct indicator gets its own
      // counter.
      CancelledPathsStatsCollector.addStatistic( "pathFinished indicator = " + path.getFinishingIndicator() ); //$NON-NLS-1$
      if( _bShouldLogPath ) {
        Logger.getParasoftLogger().info( "pathFinished " + path ); //$NON-NLS-1$
      }
    }

    @Override
    public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator,
                               PathBuildingInstruction cancellingStatus ) {
      super.pathCancelled( path, cancellingValidator, cancellingStatus );
      // The cancelling status is part of the key, so each status is counted separately.
      CancelledPathsStatsCollector.addStatistic( "pathCancelled cancelling status = " + cancellingStatus ); //$NON-NLS-1$
      if( _bShouldLogPath ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "path cancelled status = " ).append( cancellingStatus ).append( IStringConstants.LINE_SEPARATOR ) //$NON-NLS-1$
            .append( path );
        Logger.getParasoftLogger().info( sb.toString() );
      }
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancellingValidator,
                                       PathBuildingInstruction cancellingStatus, List<FlowPath> cancelledPaths ) {
      super.pathBuildingCancelled( cancellingValidator, cancellingStatus, cancelledPaths );
      CancelledPathsStatsCollector.addStatistic( "pathBuildingCancelled cancelling status = " + cancellingStatus ); //$NON-NLS-1$
      // Records the size of the first cancelled path, or 0 when the list is null or empty. For
      // example, three paths of sizes 12, 8 and 5 are counted under "size = 12".
      int size = cancelledPaths != null && cancelledPaths.size() > 0 ? cancelledPaths.get( 0 ).getSize() : 0;
      CancelledPathsStatsCollector.addStatistic( "pathBuildingCancelled size = " + size ); //$NON-NLS-1$
      // Per-path logging happens only when the most recent detector enabled it for its method.
      if( _bShouldLogPath ) {
        Logger.getParasoftLogger().info( "pathBuildingCancelled cancelling status = " + cancellingStatus ); //$NON-NLS-1$
      }
    }
  }
}
