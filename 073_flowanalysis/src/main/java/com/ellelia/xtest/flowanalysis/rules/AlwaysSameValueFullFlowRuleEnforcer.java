package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.checker.FAViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.IRuleListener;
import com.ellelia.xtest.flowanalysis.ruleengine.UViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.presentation.SimpleExpressionDumper;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds conditions which take the same value on all paths from the method leader, the called
 * methods included. The branches each condition takes are handed over, as rule data, to
 * {@link AlwaysSameValueRuleEnforcerData}, which merges them over all suspicious points and all
 * codebase units; the post processor reports the conditions of which one branch alone was taken.
 */
public class AlwaysSameValueFullFlowRuleEnforcer extends UnnecessaryConditionRuleEnforcer {

  /**
   * Defines if conditions inside the called methods are checked too.
   */
  public static final String VIOLATE_ON_INNER_CONDITIONS = "violateOnInnerConditions"; //$NON-NLS-1$

  /**
   * Defines if conditions not written as if statements (short-circuit operators, conditional
   * expressions, loop conditions) are checked too.
   */
  public static final String VIOLATE_ON_NO_IF = "violateOnNoIf"; //$NON-NLS-1$

  /**
   * Flag of the conditions built for short-circuit operators and conditional expressions.
   */
  private static final long _SHORT_CIRCUIT_FLAG = UCfeFlags.IF_CONTROL;

  /**
   * Conditions generated for macros, by the compiler, for dynamic casts and for switch cases are
   * never checked.
   */
  private static final long[] _EXCLUDED_FLAGS = new long[] { UCfeFlags.MACROS, UCfeFlags.COMPILER_GENERATED, UCfeFlags.L_FLAG_DYNAMIC_CAST, UCfeFlags.SWITCH_CASE_CODE };

  /**
   * Both options are read once, when the enforcer is built.
   */
  private final boolean _bViolateOnInnerConditions;
  private final boolean _bViolateOnNoIf;

  /**
   * For each condition met on the paths of the current suspicious point: a path on which the then
   * branch, and one on which the else branch, was taken (null when not taken).
   */
  private final Map<IIfStatement, FlowPath[]> _conditions = new LinkedHashMap<IIfStatement, FlowPath[]>();

  /**
   * Conditions whose value was unknown on some path: both branches are possible.
   */
  private final Map<IIfStatement, Boolean> _unknownConditions = new HashMap<IIfStatement, Boolean>();

  /**
   * One listener per enforcer, returned on every call.
   */
  private final IPathBuilderListener _pathBuilderListener = new StatisticsPathBuilderListener();

  public AlwaysSameValueFullFlowRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    _bViolateOnInnerConditions = getBoolean( parameters, VIOLATE_ON_INNER_CONDITIONS );
    _bViolateOnNoIf = getBoolean( parameters, VIOLATE_ON_NO_IF );
  }

  private static boolean getBoolean( ParameterizableMap parameters, String sKey ) {
    Boolean value = parameters.getBooleanValue( sKey );
    // A parameter missing from the map counts as false.
    return value != null && value.booleanValue();
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new AlwaysSameValueViolationDetector( state );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new AlwaysSameValueRuleState( startingPath, trackedSetFactory );
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return _pathBuilderListener;
  }

  /**
   * @return <code>true</code> when the bodies of the called methods are simulated
   */
  protected boolean shouldAnalyseCalledMethods() {
    return true;
  }

  /**
   * @return <code>true</code> when the condition is checked by the rule
   */
  protected boolean isCheckedCondition( IIfStatement condition, int iCallDepth ) {
    IControlFlowElement cfe = condition.getCfgElement();
    // The excluded kinds are tested first, so no parameter can bring them back.
    for( long flag : _EXCLUDED_FLAGS ) {
      if( UCfeFlags.testFlag( cfe, flag ) ) {
        return false;
      }
    }
    // A depth above 1 is treated as a condition inside a called method.
    if( !_bViolateOnInnerConditions && iCallDepth > 1 ) {
      return false;
    }
    // One parameter governs both the short-circuit and conditional-expression conditions and the
    // loop conditions.
    if( !_bViolateOnNoIf
        && ( UCfeFlags.testFlag( cfe, _SHORT_CIRCUIT_FLAG ) || UCfeFlags.testFlag( cfe, UCfeFlags.LOOP_CONDITION ) ) ) {
      return false;
    }
    return true;
  }

  /**
   * Hands over what the paths of the suspicious point told of each condition.
   */
  @Override
  protected void postBuildPaths() {
    IRuleListener listener = getListener();
    String sRuleId = getDescriptor().getRuleDescription().getRuleId();
    for( Map.Entry<IIfStatement, FlowPath[]> entry : _conditions.entrySet() ) {
      IIfStatement condition = entry.getKey();
      FlowPath[] aPaths = entry.getValue();
      // A value unknown on some path, a path through the condition that was cancelled, or a lock
      // held at the condition makes both branches count as taken, and then no violation is built.
      boolean bUnknown = _unknownConditions.containsKey( condition ) || getElementsWithCancelledPaths().contains( condition )
                         || getConditionalsInsideLocks().contains( condition );
      // e.g. then taken on some path, else on none, nothing unknown: bThen is true and bElse
      // false, so the violation is built from the path stored for the then branch.
      boolean bThen = bUnknown || aPaths[0] != null;
      boolean bElse = bUnknown || aPaths[1] != null;
      boolean bConstant = condition.getControlValue() instanceof Constant;
      FAViolation violation = null;
      // A violation is built only when exactly one branch was taken, and it can still be null when
      // the condition cannot be presented.
      if( bThen != bElse ) {
        violation = createResultViolation( condition, bThen, bThen ? aPaths[0] : aPaths[1] );
      }
      // Without a listener nothing is handed over, but the maps below are still emptied.
      if( listener != null ) {
        listener.ruleEnforcerDataFound( sRuleId,
                                        new AlwaysSameValueRuleEnforcerData.Data( condition.getCfgElement(), bThen, bElse,
                                                                                  bConstant, violation ) );
      }
    }
    // The maps hold what one suspicious point found; the next point starts from empty maps.
    _conditions.clear();
    _unknownConditions.clear();
    super.postBuildPaths();
  }

  /**
   * @return the violation telling the condition always has the value, or <code>null</code> when it
   *         cannot be presented
   */
  private FAViolation createResultViolation( IIfStatement condition, boolean bValue, FlowPath path ) {
    ISimpleExpression controlValue = condition.getControlValue();
    SimpleExpressionDumper dumper = new SimpleExpressionDumper();
    String sPresentation = SimpleExpressionDumper.getPresentationForExpression( path, controlValue, null );
    // No presentation gives no violation, and data without a violation is never reported.
    if( sPresentation == null ) {
      return null;
    }
    String sMessage;
    // Pattern 1 is used for a constant that keeps its source text, pattern 0 for everything else.
    // Both receive the quoted text and the branch value.
    if( controlValue instanceof Constant && ((Constant)controlValue).getExpression() != null ) {
      sMessage = MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1],
                                       quote( ((Constant)controlValue).getExpression() ), dumper.getBranchValue( bValue ) );
    } else {
      sMessage = MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0], quote( sPresentation ),
                                       dumper.getBranchValue( bValue ) );
    }
    Violation violation = createViolation( this, false, null, controlValue, sMessage, path );
    return UViolation.getFAViolationWithValidation( violation, this );
  }

  private static String quote( String sExpression ) {
    return "\"" + sExpression + "\""; //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * Records the branches the conditions take on the simulated path.
   */
  private final class AlwaysSameValueViolationDetector extends UnnecessaryConditionViolationDetector {

    AlwaysSameValueViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      // The simple variant returns false here, so the bodies of called methods are not entered.
      // Otherwise the decision is left to the superclass.
      if( !shouldAnalyseCalledMethods() ) {
        return Boolean.FALSE;
      }
      return super.shouldProcessMethodBody();
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      AlwaysSameValueRuleState ruleState = (AlwaysSameValueRuleState)getState();
      // Locks are counted before the condition test, so a condition on a lock element itself
      // already counts as inside the lock.
      if( element instanceof IAcquireLockElement ) {
        ruleState._lockLevel++;
      } else if( element instanceof IReleaseLockElement ) {
        ruleState._lockLevel--;
      }
      if( element instanceof IIfStatement ) {
        IIfStatement condition = (IIfStatement)element;
        // The depth is the number of entries on the call stack of the simulation.
        int iCallDepth = getPath().getSimulationState().getEnvironment().getCallsStackVariables().size();
        if( isCheckedCondition( condition, iCallDepth ) ) {
          if( ruleState._lockLevel > 0 ) {
            getConditionalsInsideLocks().add( condition );
          }
          // The first time a condition is met it gets a two-slot array: index 0 for the then
          // branch, index 1 for the else branch.
          FlowPath[] aPaths = _conditions.get( condition );
          if( aPaths == null ) {
            aPaths = new FlowPath[2];
            _conditions.put( condition, aPaths );
          }
          Value value = USimulationState.getValue( getSimulationContext(), condition.getControlValue() );
          if( value instanceof PrimitiveConstant ) {
            int iBranch = ((PrimitiveConstant)value).isTrue() ? 0 : 1;
            // Only the first path that takes a branch is kept; later paths never replace it.
            if( aPaths[iBranch] == null ) {
              // cloned, since the live path keeps growing
              aPaths[iBranch] = getPath().clone();
            }
          } else {
            // One non-constant value on any path marks the condition as unknown for the whole
            // suspicious point.
            _unknownConditions.put( condition, Boolean.TRUE );
          }
        }
      }
      // Recording never changes what the superclass decides about the element.
      return super.preSimulation( element );
    }
  }

  /**
   * State counting the locks held at the current element.
   */
  protected class AlwaysSameValueRuleState extends RuleState {

    protected int _lockLevel = 0;

    public AlwaysSameValueRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }
  }

  /**
   * Counts how the paths were finished or cancelled, for the statistics logged after the analysis.
   */
  private final class StatisticsPathBuilderListener extends NotifyCancelledPathsPathBuilderListener {

    @Override
    public void pathFinished( FinishedFlowPath path ) {
      super.pathFinished( path );
      // The counter is keyed by the whole description string, so each distinct indicator or status
      // gets its own count.
      CancelledPathsStatsCollector.addStatistic( "pathFinished indicator = " + path.getFinishingIndicator() ); //$NON-NLS-1$
    }

    @Override
    public void pathCancelled( FlowPath path, IPathGrowthListener cancellingValidator,
                               PathBuildingInstruction cancellingStatus ) {
      super.pathCancelled( path, cancellingValidator, cancellingStatus );
      CancelledPathsStatsCollector.addStatistic( "pathCancelled cancelling status = " + cancellingStatus ); //$NON-NLS-1$
    }

    @Override
    public void pathBuildingCancelled( IPathGrowthListener cancellingValidator, PathBuildingInstruction cancellingStatus,
                                       List<FlowPath> cancelledPaths ) {
      super.pathBuildingCancelled( cancellingValidator, cancellingStatus, cancelledPaths );
      CancelledPathsStatsCollector.addStatistic( "pathBuildingCancelled cancelling status = " + cancellingStatus ); //$NON-NLS-1$
    }
  }

  /**
   * Statistics of the paths finished and cancelled during the analysis.
   */
  public static class CancelledPathsStatsCollector {

    /**
     * The map is static and shared by all enforcers, and it is only touched under the class lock.
     */
    private static final Map<String, Integer> _cancelledPathsCounter = new HashMap<String, Integer>();

    /**
     * Logs the statistics collected so far, then starts anew.
     */
    public static void logStatistics() {
      // Both methods lock the class, so counts added from concurrent analyses are not lost while
      // the map is logged and emptied.
      synchronized( CancelledPathsStatsCollector.class ) {
        if( _cancelledPathsCounter.isEmpty() ) {
          return;
        }
        Logger.getParasoftLogger().info( "Paths finished / cancelled statistics:" ); //$NON-NLS-1$
        for( Map.Entry<String, Integer> entry : _cancelledPathsCounter.entrySet() ) {
          Logger.getParasoftLogger().info( entry.getKey() + " : " + entry.getValue() ); //$NON-NLS-1$
        }
        _cancelledPathsCounter.clear();
      }
    }

    static void addStatistic( String sDescription ) {
      synchronized( CancelledPathsStatsCollector.class ) {
        Integer count = _cancelledPathsCounter.get( sDescription );
        // The first occurrence of a description stores 1.
        _cancelledPathsCounter.put( sDescription, count == null ? 1 : count + 1 );
      }
    }
  }
}
