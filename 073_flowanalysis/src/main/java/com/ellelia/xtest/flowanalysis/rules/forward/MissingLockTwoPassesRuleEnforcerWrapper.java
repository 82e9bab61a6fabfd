package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.checker.rule.MissingLockRulePostProcessor;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.RegionsUtil;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the two passes of the missing lock rule: the first pass collects the locks held at the
 * usages of shared variables, the post processing decides which locks a variable is expected to be
 * used with (see {@link MissingLockRulePostProcessor#getPreferredLocksSet}), and the second pass
 * builds the paths of the usages without them in the methods found by the first pass.
 */
public class MissingLockTwoPassesRuleEnforcerWrapper {

  public static final MissingLockVariableData.ILValueString FAKE = MissingLockVariableData.FAKE;

  private final MissingLockRulePostProcessor _postProcessor;
  private final boolean _bCompareLockedToUnlocked;

  public MissingLockTwoPassesRuleEnforcerWrapper( ParameterizableMap params, IRuleDescriptor descriptor,
                                                  IRuleEnforcer firstPassEnforcer ) {
    _postProcessor = new MissingLockRulePostProcessor( params, descriptor, firstPassEnforcer );
    // A missing key gives null, which leaves the comparison off. Only an explicit true enables it.
    Boolean compare = params.getBooleanValue( MissingLockRulePostProcessor.LOCK_AND_UNLOCK_DEFULT_COMPARE_MODE_KEY );
    _bCompareLockedToUnlocked = compare != null && compare.booleanValue();
  }

  /**
   * @return the locks the variable is expected to be used with, or <code>null</code> when its
   *         usages do not agree on any
   */
  public MissingLockVariableData.UsagesData getPreferredLocksSet( MissingLockVariableData data ) {
    return _postProcessor.getPreferredLocksSet( data );
  }

  /**
   * @return <code>true</code> when only usages holding no lock are compared with the locked ones
   */
  public boolean compareLockToUnlockedUsages() {
    return _bCompareLockedToUnlocked;
  }

  /**
   * @return key of the method the element belongs to, the same in both passes
   */
  public static Integer getMethodHashCode( IPathElement element ) {
    // A missing element, cfg element, cfg or method gives the key 0, so all such elements share
    // it.
    IMethodCfg cfg = element == null || element.getCfgElement() == null ? null : element.getCfgElement().getCfg();
    IModelMethod method = cfg == null ? null : cfg.getMethod();
    if( method == null ) {
      return Integer.valueOf( 0 );
    }
    String sIdentifier = method.getIdentifier();
    // The identifier's string hash is used when there is one, because it depends only on the text
    // and stays equal between the passes. The object's hash is the fallback.
    return Integer.valueOf( sIdentifier != null ? sIdentifier.hashCode() : method.hashCode() );
  }

  public static ILValue getTopMostVariable( ILValue value ) {
    return MissingLockVariableData.getTopMostVariable( value );
  }

  /**
   * @return the shared variables (globals or fields of the object the analysed method runs on)
   *         the locking call affects; empty when the lock object is not one of them
   */
  public static List<ILValue> getLockingObjects( MethodCallPathElement methodCall, ModelMethodDescriptor descriptor,
                                                 RuleListener listener, PathSimulationState pathState ) {
    // Only affected expressions that are lvalues with a region in the path state are kept.
    // Anything else cannot be matched to a shared variable.
    List<ISimpleExpression> expressions = UAffectedElement.getAffectedElements( descriptor, methodCall.getMethodCall(),
                                                                               listener.getState() );
    List<Region> affectedRegions = new ArrayList<Region>();
    for( ISimpleExpression expression : expressions ) {
      if( expression instanceof ILValue ) {
        Region region = USimulationStateReading.getRegion( pathState, (ILValue)expression );
        if( region != null ) {
          affectedRegions.add( region );
        }
      }
    }
    MissingLockRuleEnforcer.RegionToGlobalsMapVisitor globalsVisitor = new MissingLockRuleEnforcer.RegionToGlobalsMapVisitor( listener );
    // The visitor maps the regions of the globals to the globals, so an affected region that
    // belongs to a global yields that global.
    pathState.getEnvironment().globals().visitSimpleLValueRegionPairs( globalsVisitor );
    List<ILValue> result = new ArrayList<ILValue>();
    for( Region affectedRegion : affectedRegions ) {
      ILValue value = globalsVisitor.getRegionsMap().get( affectedRegion );
      if( value != null ) {
        result.add( value );
      }
    }
    // With no method on the calls stack there is no target object, so only globals can be found.
    if( pathState.getEnvironment().getCallsStackVariables().isEmpty() ) {
      return result;
    }
    IMethodVariables variables = pathState.getEnvironment().getCallsStackVariables().get( 0 );
    Region targetObjectRegion = variables.getTargetObjectRegion();
    if( targetObjectRegion != null ) {
      ThisReference thisReference = ThisReference.get( variables.getMethod().getDeclaringType() );
      Map<Region, ILValue> regionMap = new LinkedHashMap<Region, ILValue>();
      // The target object's sub-regions are named through "this", so a lock on one of its fields
      // yields that field.
      RegionsUtil.getRegionWithSubRegions( listener.getSimulationContext(), targetObjectRegion, thisReference, regionMap );
      for( Map.Entry<Region, ILValue> entry : regionMap.entrySet() ) {
        if( affectedRegions.contains( entry.getKey() ) ) {
          result.add( entry.getValue() );
        }
      }
    }
    return result;
  }
}
