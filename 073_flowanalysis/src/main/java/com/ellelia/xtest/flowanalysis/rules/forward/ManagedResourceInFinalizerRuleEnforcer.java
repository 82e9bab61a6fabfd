/*
 * Reports the use of managed resources inside a finalizer. When simulation reaches the leader of a
 * non-static, parameterless method with the configured name, the object's this region is tracked;
 * the detector then flags global variables, and field accesses rooted in a tracked region. Region
 * assignments keep tracking in step with value flow: a reference value copies tracking from its
 * target, while a scalar region given a non-reference value loses it. Subclasses narrow reports by
 * overriding the type hook, and regions of unreported types are tracked instead.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.matchers.ExactMatcher;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.DefaultPresentationProviderWithPointVariable;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

public class ManagedResourceInFinalizerRuleEnforcer extends IncorrectUsageRuleEnforcer {

  private final IRuleDescriptor        _descriptor;
  private final AbstractMethodMatcher _finalizerMatcher;

  public ManagedResourceInFinalizerRuleEnforcer( ParameterizableMap params,
                                                   IRuleDescriptor descriptor,
                                                   IDefaultValuesFactory defaultValuesFactory,
                                                   String sFinalizerMethodName ) {
    // The parent gets a traverser that ignores comparisons with default values, and FALSE_MATCHER
    // as its method-call matcher.
    super( params,
           new LValueTraverser(
             new IgnoreComparingWithDefaultValue( defaultValuesFactory ) ),
           IMethodCallMatcher.FALSE_MATCHER );
    _descriptor = descriptor;
    _finalizerMatcher = createFinalizerMatcher( sFinalizerMethodName );
  }

  @Override
  public IRuleDescriptor getDescriptor() {
    return _descriptor;
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return new DefaultPresentationProviderWithPointVariable( violation );
  }

  public static AbstractMethodMatcher createFinalizerMatcher( String sFinalizerMethodName ) {
    return new FinalizerMatcher( sFinalizerMethodName );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new FinalizerLeaderMatcher( ruleState, _finalizerMatcher );
  }

  @Override
  protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState ruleState ) {
    return new ManagedResourceUsageDetector( ruleState, this );
  }

  /**
   * A general type without a simple type is never reported.
   */
  protected boolean shouldReportViolationForType( IModelGeneralType generalType ) {
    IModelType type = generalType.getSimpleType();
    if ( type == null ) {
      return false;
    }
    return shouldReportViolationForType( type );
  }

  /**
   * Hook for subclasses; this class reports every simple type.
   */
  protected boolean shouldReportViolationForType( IModelType modelType ) {
    return true;
  }

  /**
   * Matches by exact name, non-static and zero parameters: with the name "finalize", an instance
   * finalize() matches but finalize(int) and a static finalize() do not.
   */
  private static class FinalizerMatcher extends AbstractMethodMatcher<Object> {

    private final ISimpleMatcher _finalizerNameMatcher;

    public FinalizerMatcher( String sFinalizerMethodName ) {
      _finalizerNameMatcher = new ExactMatcher( sFinalizerMethodName );
    }

    @Override
    public boolean match( IModelMethod method, IModelType type ) {
      return !UFlags.isStatic( method.getFlags() ) &&
             _finalizerNameMatcher.matches( method.getName() ) &&
             ( method.getParameterGeneralTypes().length == 0 );
    }

    public String getStringRepresentation() {
      return _finalizerNameMatcher.toString();
    }
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    IControlFlowElement cfgElement = element.getCfgElement();
    return UControlFlowElement.isMethodLeader( cfgElement ) &&
           _finalizerMatcher.match( cfgElement.getCfg().getMethod() );
  }

  private class FinalizerLeaderMatcher extends ForwardSuspiciousPointMatcher {
    private final AbstractMethodMatcher _finalizerMatcher;

    public FinalizerLeaderMatcher( SimulationBasedRuleEnforcer.RuleState state, AbstractMethodMatcher finalizerMatcher ) {
      super( state );
      _finalizerMatcher = finalizerMatcher;
    }

    /**
     * Tracking is added before the parent's post-simulation step; a missing environment, frame or
     * target region at any level means nothing is tracked.
     */
    @Override
    public void postSimulation( IPathElement element ) {
      if( canBeSuspiciousPoint( element ) ) {
        Environment environment = getState().getSimulationState().getEnvironment();
        if( environment != null ) {
          // The top frame is the finalizer's own, since this runs right after its leader is
          // simulated.
          IMethodVariables variables = environment.peekCallStackVariables();
          if( variables != null ) {
            Region thisRegion = variables.getTargetObjectRegion();
            if( thisRegion != null ) {
              addTracked( thisRegion );
            }
          }
        }
      }
      super.postSimulation( element );
    }
  }

  protected class ManagedResourceUsageDetector extends IncorrectUsageDetector {

    public ManagedResourceUsageDetector( SimulationBasedRuleEnforcer.RuleState ruleState,
                                           IncorrectUsageRuleEnforcer enforcer ) {
      super( ruleState, enforcer );
    }

    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
      if( value != null ) {
        regionValueKnown( region, value );
      }
    }

    @Override
    public void regionValueKnown( Region region, Value value ) {
      Region target = getState().getSimulationState().getReferenceTarget( value );
      if( target != null ) {
        regionCopy( target, region );
      } else if( region instanceof ScalarRegion ) {
        regionRemoval( region );
      }
    }

    @Override
    public Boolean shouldProcessMethodBody() {
      return Boolean.TRUE;
    }

    @Override
    protected Region getIncorrectlyUsedRegion( ILValue lvalue ) {
      if( lvalue instanceof FieldAccess ) {
        ILValue parent = getFieldRoot( (FieldAccess)lvalue );
        Region parentRegion =  getRegion( parent );
        if ( !getState().getDefaultTrackedSet().contains( parentRegion ) ) {
          return null;
        }
      } else if ( !( lvalue instanceof GlobalVariable ) ) {
        return null;
      }

      Region  region = getRegion( lvalue );
      if ( !shouldReportViolationForType( lvalue.getType() ) ) {
        addTracked( region );
        return null;
      }
      return region;
    }

  }

  /**
   * Strips nested field accesses recursively: for x.f.g it returns x.
   */
  private static ILValue getFieldRoot( FieldAccess field ) {
    ILValue parent = field.getParent();
    if( parent instanceof FieldAccess ) {
      return getFieldRoot( (FieldAccess) parent );
    }
    return parent;
  }
}
