package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the elements of a method call that a method descriptor (usually from a model matched to
 * the called method) marks as affected: the parameters, the target object ("this") and the
 * variable the returned value is assigned to, and their regions in a rule's simulation state.
 */
public final class UAffectedElement {

  private UAffectedElement() {}

  /**
   * Returns the affected elements in this order: parameters (by position), target object,
   * variable defined by the call; an empty list for a null descriptor.
   */
  public static List<ISimpleExpression> getAffectedElements( IMethodDescriptor descriptor, IMethodCall call,
                                                             RuleState state ) {
    // A null call also yields the empty list; that list is immutable, so callers must not add to
    // it.
    if( descriptor == null || call == null ) {
      return Collections.emptyList();
    }
    List<ISimpleExpression> result = new ArrayList<ISimpleExpression>();
    ISimpleExpression[] aParameters = call.getParameters();
    if( aParameters != null ) {
      for( int i = 0; i < aParameters.length; i++ ) {
        // Parameter i is checked against parameter descriptor i. A null parameter expression is
        // left out even when its descriptor marks it affected.
        if( isAffected( descriptor.getParameterDescriptor( i ) ) && aParameters[i] != null ) {
          result.add( aParameters[i] );
        }
      }
    }
    ITyped targetObject = call.getTargetObject();
    // The target object is taken only when it is a simple expression.
    if( targetObject instanceof ISimpleExpression && isAffected( descriptor.getThisValueDescriptor() ) ) {
      result.add( (ISimpleExpression)targetObject );
    }
    IMethodCall.Descriptor callDescriptor = call.getDescriptor();
    // A call without a descriptor has no defined variable to add.
    ILValue definedVariable = callDescriptor != null ? callDescriptor.getDefinedVariable() : null;
    if( definedVariable != null && isAffected( descriptor.getReturnedValueDescriptor() ) ) {
      result.add( definedVariable );
    }
    return result;
  }

  /**
   * Returns the first affected element or null.
   */
  public static ISimpleExpression getSingleAffectedElement( IMethodDescriptor descriptor, IMethodCall call,
                                                            RuleState state ) {
    List<ISimpleExpression> elements = getAffectedElements( descriptor, call, state );
    // Because of the list order, an affected parameter comes before the target object and the
    // defined variable.
    return elements.isEmpty() ? null : elements.get( 0 );
  }

  /**
   * Returns the affected elements of the call ended by the exit, from the descriptor the matcher
   * associates with the call; empty when the matcher does not accept the call.
   */
  public static List<ISimpleExpression> getAffectedElementsForMatcher( MethodExit exit, RuleState state,
      IMethodCallMatcher<? extends IMethodDescriptor> matcher ) {
    IMethodCall call = exit.getMethodCall();
    return getAffectedElements( getDescriptor( matcher, call, state ), call, state );
  }

  /**
   * Returns the region of the element in the rule state, or null when the state has none.
   */
  public static Region getRegion( ISimpleExpression expression, RuleState state ) {
    if( expression == null ) {
      return null;
    }
    return USimulationStateReading.getRegion( state.getSimulationState(), expression );
  }

  public static Region getRegionForAffectedElement( ISimpleExpression expression, RuleState state ) {
    return getRegion( expression, state );
  }

  /**
   * Returns the regions of the elements, skipping elements without a region; a region reached by
   * several elements is returned once, in the order of the elements.
   */
  public static java.util.Set<Region> getRegions( List<ISimpleExpression> expressions, RuleState state ) {
    java.util.Set<Region> result = new java.util.LinkedHashSet<Region>();
    for( ISimpleExpression expression : expressions ) {
      Region region = getRegion( expression, state );
      if( region != null ) {
        result.add( region );
      }
    }
    return result;
  }

  public static void invokeActionOnAffectedElement( IMethodCallMatcher<? extends IMethodDescriptor> matcher,
      IMethodCall call, RuleState state, AbstractAffectedElementListener listener ) {
    // Passes false, so each element's own region is handed on.
    invokeActionOnAffectedElement( matcher, call, state, false, listener );
  }

  /**
   * Hands each affected element of the call with its region to the listener. With
   * <code>bDereferenced</code> an element whose pointed data the descriptor marks as affected is
   * handed on with the region it points to.
   */
  public static void invokeActionOnAffectedElement( IMethodCallMatcher<? extends IMethodDescriptor> matcher,
      IMethodCall call, RuleState state, boolean bDereferenced, AbstractAffectedElementListener listener ) {
    invokeAction( getDescriptor( matcher, call, state ), call, state, bDereferenced, listener );
  }

  public static void invokeActionOnAffectedElement( AbstractMethodMatcher<? extends IMethodDescriptor> matcher,
      IMethodCall call, RuleState state, AbstractAffectedElementListener listener ) {
    invokeActionOnAffectedElement( matcher, call, state, false, listener );
  }

  public static void invokeActionOnAffectedElement( AbstractMethodMatcher<? extends IMethodDescriptor> matcher,
      IMethodCall call, RuleState state, boolean bDereferenced, AbstractAffectedElementListener listener ) {
    // This variant asks the matcher only by target method, without the match check against the
    // simulation state that the IMethodCallMatcher variant does.
    IMethodDescriptor descriptor = call != null && call.getTargetMethod() != null
                                   ? matcher.getAssociatedObject( call.getTargetMethod() ) : null;
    invokeAction( descriptor, call, state, bDereferenced, listener );
  }

  private static void invokeAction( IMethodDescriptor descriptor, IMethodCall call, RuleState state,
                                    boolean bDereferenced, AbstractAffectedElementListener listener ) {
    // Without a descriptor the listener is never called.
    if( descriptor == null ) {
      return;
    }
    // Fetched once so isDerefAffected can find each element's position by identity.
    ISimpleExpression[] aParameters = call.getParameters();
    for( ISimpleExpression element : getAffectedElements( descriptor, call, state ) ) {
      Region region = getRegion( element, state );
      // Only an element with a region is dereferenced. When the pointed-to region is unknown, the
      // element's own region is kept.
      if( bDereferenced && region != null && isDerefAffected( descriptor, call, aParameters, element ) ) {
        Region target = USimulationStateReading.getReferenceTarget( state.getSimulationState(), region );
        if( target != null ) {
          region = target;
        }
      }
      // The region may be null when the state has none for the element.
      listener.performAction( element, region );
    }
  }

  private static boolean isDerefAffected( IMethodDescriptor descriptor, IMethodCall call,
                                          ISimpleExpression[] aParameters, ISimpleExpression element ) {
    // Elements are matched by identity, since getAffectedElements returns the call's own
    // expression objects.
    if( aParameters != null ) {
      for( int i = 0; i < aParameters.length; i++ ) {
        if( aParameters[i] == element ) {
          return descriptor.getParameterDescriptor( i ).isDerefAffected();
        }
      }
    }
    if( call.getTargetObject() == element ) {
      return descriptor.getThisValueDescriptor().isDerefAffected();
    }
    // An element that is neither a parameter nor the target object is the defined variable.
    return descriptor.getReturnedValueDescriptor().isDerefAffected();
  }

  private static IMethodDescriptor getDescriptor( IMethodCallMatcher<? extends IMethodDescriptor> matcher,
                                                  IMethodCall call, RuleState state ) {
    if( matcher == null || call == null ) {
      return null;
    }
    // Only a call the matcher accepts in the current simulation state gets an associated
    // descriptor.
    if( !matcher.match( call, call.getTargetMethod(), state.getSimulationState() ) ) {
      return null;
    }
    return matcher.getAssociatedObject( call, call.getTargetMethod(), state.getSimulationState() );
  }

  private static boolean isAffected( LValueDescriptor descriptor ) {
    return descriptor != null && descriptor.areAnyAffected();
  }
}
