/*
 * Marks values as tainted for the tainted-data rule at four kinds of points. It marks them when a
 * method's parameter scope is entered, when a call matches the tainting-methods matcher, when a
 * call passes a tainted-typed argument into a formal parameter of a non-tainted type, and when a
 * call defines a variable of a tainted type. The last three work through fragments or detectors
 * that are activated on the RuleState and that react later to exits, region copies or removals.
 * Every report goes through possibleTaintedRegionFound, which filters by the tracked-region
 * matcher and then calls the propagation's listener. setMethodInfoProvider must be called before
 * TaintingMethodByParameterFragment processes a call, because the provider starts as null and is
 * used there without a check.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.math.MutableBoolean;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.UValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.id.comparator.IdentifiableComparator;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.SuspiciousMethodMatcher.SuspiciousMethodQualifier;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.UTypeMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.security.TaintedDataMethodDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements Tainted Data Propagation Algorithm by providing propagators for<br>
 * - method parameters.<br>
 * - referenced method parameters.<br>
 */
public class TaintedDataMatchingFragments extends TaintedDataFragments
{

  ////////////////////////
  // private
  //////////////////////// 

  private final ITypeMatcher _taintedTypesMatcher;
  /**
   * Used only by TaintedTypeInitializationFragment, which temporarily swaps this object's
   * propagation guide and must restore it.
   */
  private final TaintedDataPropagationFragments _propagationFragments;

  /**
   * Filter applied before any report: a region this matcher rejects is never passed to the
   * listener.
   */
  private final IRegionMatcher _trackedRegionMatcher;
  /**
   * Maps a call to a TaintedDataMethodDescriptor; a non-null result marks the call as a source of
   * tainted data.
   */
  protected final IMethodCallMatcher _taintingMethodsMatcher;
  /**
   * Stays null until setMethodInfoProvider is called; TaintingMethodByParameterFragment
   * dereferences it directly.
   */
  private IMethodInfoProvider _methodInfoProvider = null;
  /**
   * Maps a method to a descriptor whose parameters (and this) are treated as tainted when its
   * parameter scope is entered.
   */
  private final AbstractMethodMatcher _taintedParametersMatcher;

  public TaintedDataMatchingFragments( ITypeMatcher taintedTypesMatcher, IRegionMatcher trackedRegionMatcher,
      IMethodCallMatcher taintingMethodsMatcher, TaintedDataPropagationFragments propagationFragments,
      AbstractMethodMatcher taintedParametersMatcher ) {
    _taintedTypesMatcher = taintedTypesMatcher;
    _taintingMethodsMatcher = taintingMethodsMatcher;
    _propagationFragments = propagationFragments;
    _taintedParametersMatcher = taintedParametersMatcher;
    _trackedRegionMatcher = trackedRegionMatcher;
  }

  public void setMethodInfoProvider( IMethodInfoProvider methodInfoProvider ) {
    _methodInfoProvider = methodInfoProvider;
  }

  @Override
  protected ITaintedDataRuleFragment createReturnProcessingFragments() {
    return null;
  }

  @Override
  protected ITaintedDataRuleFragment createParametersProcessingFragments() {
    // A new TaintingMethodFragment is created on each call.
    return new TaintingMethodFragment();
  }

  /**
   * Acts only when a MethodParameterScope is entered for a method that the parameters matcher
   * associates with a descriptor. The regions come from the parameters-and-this traverser guided
   * by that descriptor, and each is reported with the descriptor's message.
   */
  public void enforceScopeEnteringFragments( IScopeStart element, RuleState ruleState, AbstractPropagation propagation ) {
    VariableVisibilityScope scope = element.getScope();
    if( !(scope instanceof MethodParameterScope) ) {
      return;
    }
    MethodParameterScope parametersScope = (MethodParameterScope)scope;
    final TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)_taintedParametersMatcher
        .getAssociatedObject( parametersScope.getMethod() );
    if( descriptor == null ) {
      return;
    }

    // The legacy flag is looked up per rule id and selects which form of the descriptor's message
    // is used.
    boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( ruleState.getEnforcer()
        .getDescriptor().getRuleDescription().getRuleId() );
    Collection<Region> affectedRegions = AffectedValuesTraverser.PARAMETERS_THIS_TRAVERSER.getAffectedRegions(
        parametersScope, descriptor, ruleState.getSimulationContext() );
    possibleTaintedRegionsFound( affectedRegions, descriptor.getMessage( bLegacyMessage ), ruleState, propagation );
  }

  /**
   * Returns true if any region was reported; an empty collection gives false.
   */
  protected final boolean possibleTaintedRegionsFound( Collection<Region> possibleTaintedRegions, String causeMessage,
      RuleState ruleState, AbstractPropagation propagation ) {
    boolean result = false;
    for( Region region : possibleTaintedRegions ) {
      // The non-short-circuit |= makes sure every region is still processed after an earlier one
      // returned true.
      result |= possibleTaintedRegionFound( region, causeMessage, ruleState, propagation );
    }
    return result;
  }

  /**
   * Reports one region unless the tracked-region matcher rejects it, and returns the listener's
   * result, or false when nothing was reported.
   */
  private boolean possibleTaintedRegionFound( Region region, String causeMessage, RuleState ruleState,
      AbstractPropagation propagation ) {
    if( !_trackedRegionMatcher.match( region, ruleState.getSimulationContext() ) ) {
      return false;
    }
    SimulationState simulationState = ruleState.getSimulationState();
    Value value = simulationState.getValue( region );
    // When the region holds a value, the region itself is not reported; instead each region
    // referring to that value is reported if it has non-empty references. If no such referrer
    // exists, the result is false and nothing is reported.
    if( value != null ) {
      Collection<Region> referringRegions = simulationState.getReferringRegions( value );
      boolean result = false;
      for( Region reference : referringRegions ) {
        References references = USimulationState.getReferences( simulationState, reference,
            IdentifiableComparator.INSTANCE );
        if( !references.isEmpty() ) {
          result |= propagation.getListener().taintedRegionFound( reference, causeMessage, ruleState );
        }
      }
      return result;
    }
    else {
      // A region without a value is reported directly.
      return propagation.getListener().taintedRegionFound( region, causeMessage, ruleState );
    }
  }

  /**
   * Looks up the tainted-type descriptor for the type or its element through UTypeMatcher; callers
   * cast a non-null result to String as the cause message.
   */
  protected final Object getTaintedTypeOrElementDescriptor( IModelGeneralType type ) {
    return UTypeMatcher.getAssociatedObjectForTypeOrElement( _taintedTypesMatcher, type );
  }

  /**
   * Reports true for calls whose target method is resolved and has a CFG available in
   * Configuration. It is installed only temporarily by TaintedTypeInitializationFragment in place
   * of a DefaultMethodPropagationGuide.
   */
  private final MethodPropagationGuide _IGNORE_MODELS_MPG = new MethodPropagationGuide() {
    @Override
    public boolean shouldBeSkipped0( MethodCallPathElement methodCall, RuleState ruleState ) {
      IModelMethod method = methodCall.getTargetMethod();
      return method != null && Configuration.isCfgAvailable( method );
    }
  };

  ////////////////////////////////
  // inner classes
  ////////////////////////////////

  /**
   * Detects method call that retrieves tainted data. i.e.<br>
   * <code>String getParameter( String parameterName )</code>
   * in example below.<br>
   * <code>
   * var input_value = request.getParameter( "someValue" );
   * </code><br>
   * <p>
   * NOTE: To detect dangerous usage of tainted data use {@link DangerousMethodFragment}, which
   * looks for method calls matching "Dangerous Name Method Matching Fragments".
   */
  class TaintingMethodFragment implements ITaintedDataRuleFragment
  {

    TaintingMethodFragment() {}

    /**
     * Returns false once it has activated a SecurityCauseMethodDetector for a matched call, and
     * true when the call is not a tainting one.
     */
    public boolean process( MethodCallPathElement methodCallElement, RuleState ruleState, TrackedSet trackedSet,
        AbstractPropagation propagation ) {

      TaintedDataMethodDescriptor descriptor = (TaintedDataMethodDescriptor)_taintingMethodsMatcher
          .getAssociatedObject( methodCallElement.getMethodCall(), methodCallElement.getTargetMethod(),
              ruleState.getSimulationState() );
      if( descriptor != null ) {
        // The detector is bound to this call element and descriptor, so the regions are reported
        // later, when this call's exit is seen.
        ruleState.activate( new SecurityCauseMethodDetector( ruleState, methodCallElement, descriptor, propagation ) );
        return false;
      }
      return true;
    }
  }

  /**
   * Checks if method call with tainted pointer called.
   */
  protected final class TaintingMethodByParameterFragment implements ITaintedDataRuleFragment
  {

    public TaintingMethodByParameterFragment() {
      super();
    }

    public boolean process( MethodCallPathElement methodCallElement, RuleState ruleState, TrackedSet trackedSet,
        AbstractPropagation propagation ) {
      // Unresolved targets, targets without a CFG and targets without a parameter scope are all
      // passed over with true.
      IModelMethod targetMethod = methodCallElement.getTargetMethod();
      if( targetMethod == null ) {
        return true;
      }
      // Only the first CFG's parameter scope is consulted for the formal parameters.
      IMethodCfg[] cfgs = _methodInfoProvider.getMethodInfo( targetMethod ).getCfgs();
      if( cfgs.length == 0 ) {
        return true;
      }
      ParameterScope parameterScope = cfgs[0].getParameterScope();
      if( parameterScope == null ) {
        return true;
      }
      PathSimulationState simulationState = ruleState.getSimulationState();
      // Actual parameter regions are taken from the top call-stack frame. The loop indexes this
      // array, the actual expressions and the formal parameters with the same i, so the last two
      // must be at least as long as this one.
      Region[] parameters = simulationState.getEnvironment().peekCallStackVariables().getActualParameterRegions();
      ISimpleExpression[] aActualParameters = methodCallElement.getMethodCall().getParameters();
      Map<Region,Object> parametersRegions = UCollection.createHashMap( aActualParameters.length );
      // Created lazily, only when a constant argument qualifies, so null means there are no
      // tainted constants.
      Map<ITyped,Object> parametersConstants = null;
      IParameter[] aFormalParameters = parameterScope.getParameters();

      for( int i = 0; i < parameters.length; i++ ) {
        ISimpleExpression parameter = aActualParameters[i];
        if( parameter instanceof ITyped ) {
          ITyped actualParameter = (ITyped)parameter;
          // example:
          //dataAdapter = new SqlSetDataAdapter(selectProcedureName, taintedConnection, SqlDbType.VarChar);
          Object taintedTypeDescriptor = getTaintedTypeOrElementDescriptor( actualParameter.getType() );
          if( taintedTypeDescriptor != null ) { // we have 'taintedConnection'
            if( getTaintedTypeOrElementDescriptor( aFormalParameters[i].getType() ) == null ) { // but normal 'sqlCommand'
              // Constants are keyed by the expression itself and lvalues by their region; any
              // other ITyped argument is ignored even when its type is tainted.
              if( actualParameter instanceof Constant ) {
                if( parametersConstants == null ) {
                  parametersConstants = new HashMap<ITyped,Object>( 2 );
                }
                parametersConstants.put( actualParameter, taintedTypeDescriptor );
              }
              else if( actualParameter instanceof ILValue ) {
                parametersRegions.put( parameters[i], taintedTypeDescriptor );
              }
            }
          }
        }
      }

      // Nothing qualified, so no propagator is activated.
      if( parametersRegions.isEmpty() && (parametersConstants == null) ) {
        return true;
      }

      // example:
      // dataAdapter = new SqlSetDataAdapter(selectProcedureName, taintedConnection, SqlDbType.VarChar);
      // cmd1 = new SqlCommand("delete from Customers where ...", connectionRW);

      ruleState.activate( new MethodParametersPropagator( ruleState, parametersRegions, parametersConstants ) );

      return false;
    }
  }

  /**
   * Qualifier for a call matched as a tainting method: at the call's normal exit it visits the
   * values the descriptor marks as affected and reports each one as tainted.
   */
  private class SecurityCauseMethodDetector extends SuspiciousMethodQualifier
  {

    private final TaintedDataMethodDescriptor _methodDescriptor;

    private final AbstractPropagation _propagation;

    protected SecurityCauseMethodDetector( RuleState state, MethodCallPathElement suspiciousMethod,
        TaintedDataMethodDescriptor descriptor, AbstractPropagation propagation ) {
      super( state, suspiciousMethod );
      _methodDescriptor = descriptor;
      _propagation = propagation;
    }

    @Override
    public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {
      // An exit through a thrown exception is never a suspicious point, so a source call that
      // throws taints nothing.
      if( UPathElement.isThrowingException( suspiciousPointCandidate ) ) {
        return false;
      }
      IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
      // MutableBoolean holds the result because the anonymous visitor cannot assign a local
      // variable.
      final MutableBoolean result = new MutableBoolean( false );
      AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser().visitAffectedValues(
          new ConstantIgnoringExpressionValueVisitor() {
            @Override
            public void visit( Region region ) {
              boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getState()
                  .getEnforcer().getDescriptor().getRuleDescription().getRuleId() );
              // possibleTaintedRegionFound is placed before the || so it runs for every visited
              // region, even after the result is already true.
              result.setValue( possibleTaintedRegionFound( region, _methodDescriptor.getMessage( bLegacyMessage ),
                  getState(), _propagation )
                  || result.getValue() );
            }
          }, methodCall, _methodDescriptor, getSimulationContext(), true, true );
      return result.getValue();
    }

    /**
     * A region that gets reported as tainted here is kept; only otherwise does the superclass
     * decide. Note that this check itself calls the listener.
     */
    @Override
    public boolean canBeRemoved( Region region ) {
      boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getState().getEnforcer()
          .getDescriptor().getRuleDescription().getRuleId() );
      if( possibleTaintedRegionFound( region, _methodDescriptor.getMessage( bLegacyMessage ), getState(), _propagation ) ) {
        return false;
      }
      return super.canBeRemoved( region );
    }
  }

  /**
   * This demo allows to detect:
   * <code>
   * public class SqlSetDataAdapter implements IDataAdapter {
   * 
   *   private SqlCommand m_cmd1;
   *   
   *   public SqlSetDataAdapter(String selectProcedureName, SqlConnection conn, SqlDbType parameterType) {
   *     m_cmd1 = new SqlCommand(conn) {
   *       {CommandText = selectProcedureName;}
   *     };
   * 
   *     m_cmd1.Parameters.Add("@ID", parameterType);
   *   }
   * 
   *   public void Fill(DataSet ds) {
   * 	Object id = m_cmd1.Parameters["@ID"].Value; // if id is tainted data then data status will become 'tainted'
   * 	SqlParameter sp = (SqlParameter) m_cmd1.Parameters["@ID"]; 
   * 	ds.Tables[0].DefaultView.RowFilter = sp.ParameterName + " = '" + id + '"';
   *   }
   * }
   * 
   * public class Application_db {
   *   private IDataAdapter adapter; 
   *   
   *   public void test(SqlConnection taintedConnection, DataSet ds) { // 'taintedConnection' comes from tainted source
   *     adapter = new SqlSetDataAdapter(selectProcedureName, taintedConnection, SqlDbType.VarChar);
   *     adapter.fill(ds);
   *   }
   * }
   * </code>
   */
  private final class MethodParametersPropagator extends ForwardViolationDetector
  {
    /**
     * Region of a qualifying argument mapped to its tainted-type descriptor, later used as a
     * String cause message.
     */
    private final Map<Region,Object> _sourceRegions;

    /**
     * Null when no constant argument qualified.
     */
    private final Map<ITyped,Object> _sourceConstants;

    MethodParametersPropagator( RuleState ruleState, Map<Region,Object> parametersRegions,
        Map<ITyped,Object> parametersConstants ) {
      super( ruleState );
      _sourceRegions = parametersRegions;
      _sourceConstants = parametersConstants;
    }

    /**
     * Once the superclass has handled the copy, a source region found in the argument map taints
     * the target. Only if it is not found, and constants exist, is the value held in source looked
     * up in the constant map instead. For example, copying the tainted connection's region into
     * the callee's formal parameter region makes that parameter tracked.
     */
    @Override
    public void regionCopy( Region source, Region target ) {
      // JDBC example:
      // ParameterScope: PsC1_new_JdbcSetDataAdapter_PsE1_Connection = PsC9_Application_db_constructor_PsE1_taintedConnection;
      // cmd1.<parameters> = ((ref2).<parameters>); // copy command history
      super.regionCopy( source, target );
      if( !checkPropagation( source, target, _sourceRegions ) ) {
        AbstractSimulationState simulationState = getState().getSimulationState();
        if( _sourceConstants != null ) {
          checkPropagation( simulationState.getValue( source ), target, _sourceConstants );
        }
      }
    }

    @Override
    public void postSimulation( IPathElement element ) {
      // Acts only while this propagator is still active after the element has been simulated.
      if( getState().isActive( this ) ) {
        getState().activateSPMatcher();
      }
    }

    @Override
    public boolean shouldProcessFurther() {
      // Always asks for further processing and for method bodies to be entered, so that copies
      // inside callees are seen.
      return true;
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }

    /**
     * On a hit, the target becomes tracked, the descriptor becomes the cause message, violation
     * search is started and true is returned.
     */
    private boolean checkPropagation( Object source, Region target, Map<?,Object> sourceMap ) {
      Object descriptor = sourceMap.get( source );
      if( descriptor != null ) {
        RuleState ruleState = getState();
        addTracked( target );
        ruleState.setCauseMessage( (String)descriptor );
        ruleState.activateViolationSearch();
        return true;
      }
      return false;
    }
  }

  /**
   * Handles calls that define variables of a tainted type: it propagates the initial tainted
   * region across the call, runs the dangerous-method check on it and reports the regions reached.
   */
  protected final class TaintedTypeInitializationFragment implements ITaintedDataRuleFragment
  {
    private final DangerousMethodFragment _dangerousFragment;

    public TaintedTypeInitializationFragment( DangerousMethodFragment dangerousFragment ) {
      super();
      _dangerousFragment = dangerousFragment;
    }

    public boolean process( MethodCallPathElement methodCallElement, RuleState ruleState, TrackedSet trackedSet,
        AbstractPropagation propagation ) {
      IMethodCall methodCall = methodCallElement.getMethodCall();
      // Stops at the first defined lvalue whose check reports a tainted region, and returns false.
      for( ILValue lvalue : UValue.getVariableDefiningValues( methodCall ) ) {
        Object taintedTypeDescriptor = getTaintedTypeOrElementDescriptor( lvalue.getType() );
        if( taintedTypeDescriptor != null ) {
          if( !checkSuspiciousByTaintedType( methodCallElement, lvalue, ruleState, (String)taintedTypeDescriptor,
              propagation ) ) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Returns false if any region other than the skipped initial one was reported as tainted. The
     * cause message is set on the rule state before anything else, so later reports and detectors
     * use it.
     */
    private boolean checkSuspiciousByTaintedType( MethodCallPathElement methodCallElement, ILValue taintedValue,
        RuleState ruleState, String causeMessage, AbstractPropagation propagation ) {
      SimulationState simulationState = ruleState.getSimulationState();
      ruleState.setCauseMessage( causeMessage );
      Region initialTaintedRegion = USimulationState.getRegionNoListening( ruleState.getSimulationContext(),
          taintedValue );
      // A separate tracked set keeps this propagation apart from the rule's default tracked set.
      TrackedSet temporaryTrackedSet = new TrackedSet();
      temporaryTrackedSet.add( initialTaintedRegion );
      MethodPropagationGuide saveMpg = _propagationFragments.getPropagationGuide();
      // Propagation and the dangerous check run only when the current guide is the default one;
      // with any other guide the temporary set keeps just the initial region.
      if( saveMpg instanceof DefaultMethodPropagationGuide ) {
        _propagationFragments.setPropagationGuide( _IGNORE_MODELS_MPG );
        try {
          // 1. propagate
          _propagationFragments.processParametersFragment( methodCallElement, ruleState, temporaryTrackedSet,
              propagation );
          // 2. suspicious
          _dangerousFragment.process( methodCallElement, ruleState, temporaryTrackedSet, propagation );
        }
        finally {
          // Restored in finally so the shared propagation fragments are never left holding the
          // ignore-models guide after an exception.
          _propagationFragments.setPropagationGuide( saveMpg );
        }
      }

      // Activated for the call's defined variable: at the call's exit it tracks the defined
      // variable, and it keeps a region while that region is connected to any region in the
      // default tracked set.
      final SuspiciousMethodQualifier listener = new SuspiciousMethodQualifier( ruleState, methodCallElement ) {
        @Override
        public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate ) {
          ILValue definedVar = suspiciousPointCandidate.getDefinedVariable();
          if( definedVar == null )
            return false;
          addTracked( USimulationState.getRegionNoListening( getSimulationContext(), definedVar ) );
          return true;
        }

        @Override
        public boolean canBeRemoved( Region region ) {
          for( Region trackedRegion : getState().getDefaultTrackedSet() ) {
            if( USimulationStateReading.isAnyConectionBetweenRegions( region, trackedRegion, getState()
                .getPath()
                .getSimulationState() ) ) {
              return false;
            }
          }
          return super.canBeRemoved( region );
        }
      };
      boolean bResult = true;
      for( Region region : temporaryTrackedSet.getContainer() ) {
        // The initial region is reported only once the rule listener already has a violation;
        // otherwise it is skipped.
        if( !ruleState.getRuleListener().hasViolation() &&
        (region.equals( initialTaintedRegion )) ) {
          continue;
        }

        // 1. report if region is tainted
        bResult &= !possibleTaintedRegionFound( region, causeMessage, ruleState, propagation );
        // 2. process "a1 = NotTaintedClass.m(a2);" -> activate(SuspiciousMethodQualifier)
        ILValue definedVariable = methodCallElement.getMethodCall().getDefinedVariable();
        // The listener is activated only when a reached region is the region of the call's own
        // defined variable.
        if( definedVariable != null && (region.equals( USimulationStateReading.getRegion( simulationState,
            definedVariable ) )) ) {
          ruleState.activate( listener );
        }
      }
      return bResult;
    }

  }
}
