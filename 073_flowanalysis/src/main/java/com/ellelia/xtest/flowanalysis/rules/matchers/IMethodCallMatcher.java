package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.UMethodDescriptor;

/**
 * Matches and assigns objects with method calls. The objects are passed using the
 * type parameter {@code A}.
 */
public interface IMethodCallMatcher<A> {

  /**
   * Checks if this matcher accepts the specified method call by performing
   * possibly more accurate check against the specified simulation state.
   *
   * @param methodCall the method call to be checked against this matcher, i.e.
   *            the target method found in the compiled source code
   * @param me the model method associated with the method call
   * @param state the simulation state to be passed to the matcher
   *
   * @return <code>true</code> if this matcher accepts the method call,
   *         <code>false</code> otherwise
   */
  boolean match( IMethodCall methodCall, IModelMethod me, SimulationState state );


  /**
   * Checks if this matcher accepts the specified method call.
   *
   * @param methodCall the method call to be checked against this matcher, i.e.
   *            the target method found in the compiled source code
   * @param me the model method associated with the method call
   *
   * @return <code>true</code> if this matcher accepts the method call,
   *         <code>false</code> otherwise
   */
  boolean match( IMethodCall methodCall, IModelMethod me );


  /**
   * Gets object associated with the specified method call by performing
   * possibly more accurate check against the specified simulation state.
   *
   * @param methodCall the method call associated with the object to be returned
   * @param me the model method associated with the method call
   * @param state the simulation state to be passed to the matcher
   *
   * @return the associated object, or <code>null</code> if none
   */
  A getAssociatedObject( IMethodCall methodCall, IModelMethod me, SimulationState state );


  /**
   * Gets object associated with the specified model method.
   *
   * @param me the model method associated with the object to be returned
   *
   * @return the associated object, or <code>null</code> if none
   */
  A getAssociatedObject( IModelMethod me );


  /**
   * Matcher that never accepts a call and never associates an object; use it where a rule has no
   * method calls to match.
   */
  static IMethodCallMatcher FALSE_MATCHER = new IMethodCallMatcher() {

    @Override
    public boolean match( IMethodCall methodCall, IModelMethod me ) {
      return false;
    }


    @Override
    public boolean match( IMethodCall methodCall, IModelMethod me, SimulationState state ) {
      return false;
    }


    @Override
    public Object getAssociatedObject( IMethodCall methodCall, IModelMethod me, SimulationState state ) {
      return null;
    }


    @Override
    public Object getAssociatedObject( IModelMethod mm ) {
      return null;
    }
  };

  /**
   * Matcher that accepts every call and associates the catch-all descriptor, so callers treating
   * the result as a method descriptor see every call as relevant.
   */
  static IMethodCallMatcher TRUE_MATCHER = new IMethodCallMatcher() {

    @Override
    public boolean match( IMethodCall methodCall, IModelMethod mm ) {
      return true;
    }


    @Override
    public boolean match( IMethodCall methodCall, IModelMethod mm, SimulationState state ) {
      return true;
    }


    @Override
    public Object getAssociatedObject( IMethodCall methodCall, IModelMethod mm, SimulationState state ) {
      // Returns the same catch-all descriptor with or without a simulation state, so both
      // getAssociatedObject overloads agree.
      return UMethodDescriptor.ALL_DESCRIPTOR;
    }


    @Override
    public Object getAssociatedObject( IModelMethod mm ) {
      return UMethodDescriptor.ALL_DESCRIPTOR;
    }
  };
}
