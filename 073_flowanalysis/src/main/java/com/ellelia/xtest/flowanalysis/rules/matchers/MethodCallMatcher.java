/*
 * Adapts an AbstractMethodMatcher to concrete method calls by working out the receiver type to
 * match against. Static, constructor and lambda methods are matched on the model method alone.
 * Other methods take the receiver type from the call's target object. When a simulation state is
 * given, that type is narrowed by what the state records for the target's reference. A null model
 * method or an unresolvable receiver type gives false or null. All three public methods that take
 * a method call are timed with one shared profiler meter.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;

public class MethodCallMatcher<A> implements IMethodCallMatcher<A> {

  private final AbstractMethodMatcher<A> _methodMatcher;


  public MethodCallMatcher( AbstractMethodMatcher<A> methodMatcher ) {
    _methodMatcher = methodMatcher;
  }


  @Override
  public boolean match( IMethodCall methodCall, IModelMethod mm ) {
    _PROFILER.start();
    // The meter is stopped in finally, so the early returns and any exception still end the
    // timing.
    try {
      if( mm == null ) {
        return false;
      }
      // For these method kinds the target object's type is not consulted at all.
      if( shouldUseTypeFromTargetObject( mm ) ) {
        return _methodMatcher.match( mm );
      }

      IModelType mt = getTargetObjectType( methodCall, mm );
      // No receiver type could be derived, for example when the call has no target object, so the
      // call is rejected.
      if( mt == null ) {
        return false;
      }

      return _methodMatcher.match( mm, mt );
    } finally {
      _PROFILER.stop();
    }
  }


  @Override
  public boolean match( IMethodCall methodCall, IModelMethod mm, SimulationState state ) {
    _PROFILER.start();
    try {
      if( mm == null ) {
        return false;
      }
      if( shouldUseTypeFromTargetObject( mm ) ) {
        return _methodMatcher.match( mm );
      }

      // Unlike the two-argument match, this narrows the receiver type with the type the simulation
      // state holds for the target.
      IModelType mt = getTargetObjectTypeFromRefineableType( methodCall, mm, state );
      if( mt == null ) {
        return false;
      }

      return _methodMatcher.match( mm, mt );
    } finally {
      _PROFILER.stop();
    }
  }


  @Override
  public A getAssociatedObject( IModelMethod mm ) {
    return _methodMatcher.getAssociatedObject( mm );
  }


  @Override
  public A getAssociatedObject( IMethodCall methodCall, IModelMethod mm, SimulationState state ) {
    _PROFILER.start();
    try {
      if( mm == null ) {
        return null;
      }
      if( shouldUseTypeFromTargetObject( mm ) ) {
        return _methodMatcher.getAssociatedObject( mm );
      }

      IModelType mt = getTargetObjectTypeFromRefineableType( methodCall, mm, state );
      if( mt == null ) {
        return null;
      }

      return _methodMatcher.getAssociatedObject( mm, mt );
    } finally {
      _PROFILER.stop();
    }
  }


  /**
   * Picks the narrower of the target expression's simple type and the method's declaring type. For
   * an expression typed as base B calling a method declared in subclass D, B is assignable from D,
   * so D is used. When the expression has no simple type, the declaring type is used. Returns null
   * when the call has no target object.
   */
  private static IModelType getTargetObjectType( IMethodCall mc, IModelMethod mm ) {
    ITyped to = mc.getTargetObject();
    if( to == null ) {
      return null;
    }

    IModelType tt = mm.getDeclaringType();
    IModelType mt = UModelGeneralType.getTargetSimpleType( to.getType() );
    if( mt == null ) {
      mt = tt;
    } else {
      if( mt.isAssignableFrom( tt ) ) {
        mt = tt;
      }
    }
    return mt;
  }


  /**
   * Starts from the static receiver type. If the state holds a simple refineable type for the
   * target's value, it uses that type's defined type when known. Otherwise it uses the extender of
   * the static type, and keeps the static type when neither exists.
   */
  private static IModelType getTargetObjectTypeFromRefineableType( IMethodCall mc, IModelMethod mm, SimulationState state ) {
    IModelType mt = getTargetObjectType( mc, mm );

    Value v = getTargetObjectValue( state, mm, mc );
    if( v == null ) {
      return mt;
    }

    final RefineableGeneralType rgt = state.getReferenceTargetType( v );
    if( rgt != null && rgt.isSimple() ) {
      RefineableType rt = rgt.getSimpleType();
      final IModelType dt = rt.getDefined();
      if( dt != null ) {
        mt = dt;
      } else {
        final IModelType et = rt.getExtender( mt );
        if( et != null ) {
          mt = et;
        }
      }
    }
    return mt;
  }


  private static Value getTargetObjectValue( AbstractSimulationState state, IModelMethod mm, IMethodCall mc ) {
    final ITyped to = mc.getTargetObject();
    // Inside a path state, when the top call-stack frame belongs to this method or to the call's
    // target method, the target value comes from that frame's target-object region. That region
    // must be non-null, or the call throws IllegalStateException.
    if( (state instanceof PathSimulationState) && (to instanceof ILValue) ) {
      final AbstractEnvironment env = ((PathSimulationState)state).getEnvironment();
      final IMethodVariables cv = env.peekCallStackVariables();
      final IModelMethod cm = cv.getMethod();
      if( cm.equals( mm ) || cm.equals( mc.getTargetMethod() ) ) {
        final Region tor = cv.getTargetObjectRegion();
        if( tor == null ) {
          throw new IllegalStateException( "Unexpectedly got null target object" ); //$NON-NLS-1$
        }
        return state.getValue( tor );
      }
    }
    // Otherwise the value is read from the target expression itself.
    return USimulationStateReading.getValue( state, to );
  }


  private static boolean shouldUseTypeFromTargetObject( IModelMethod mm ) {
    return UFlags.isStatic( mm.getFlags() ) || UFlags.isConstructor( mm.getFlags() ) || UFlags.isLambdaMethod( mm.getFlags() );
  }


  @Override
  public String toString() {
    return _methodMatcher.toString();
  }

  /**
   * One meter is shared by every instance, so timings add up across all MethodCallMatcher objects.
   */
  private static final PerformanceMeter _PROFILER = UProfiler.getMeter( "MethodCallMatcher" ); //$NON-NLS-1$
}
