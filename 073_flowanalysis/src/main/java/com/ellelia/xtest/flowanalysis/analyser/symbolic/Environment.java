package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.DummyFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.DummyGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IFinalsMap;
import com.ellelia.xtest.flowanalysis.analyser.IGlobalsMap;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.MethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Environment of a path simulation state: the global variables and the call stack of method
 * variables. The globals and finals maps computed by the pre-analysis are shared by all
 * environments.
 */
public final class Environment extends AbstractEnvironment implements IDeepCloneable {

  /**
   * These are static and volatile, so all environments and threads see one pre-analysis result.
   * The dummy maps keep the getters from returning null.
   */
  private static volatile IGlobalsMap _globalsMap = DummyGlobalsMap.INSTANCE;
  private static volatile IFinalsMap _finalsMap = DummyFinalsMap.INSTANCE;

  public Environment() {
    super();
  }

  /**
   * Sets the map of the globals accessed by the methods, computed by the pre-analysis.
   */
  public static void setGlobalsMap( IGlobalsMap globalsMap ) {
    // Passing null resets the map to the dummy one.
    _globalsMap = globalsMap != null ? globalsMap : DummyGlobalsMap.INSTANCE;
  }

  public static IGlobalsMap getGlobalsMap() {
    return _globalsMap;
  }

  /**
   * Sets the map of the final values of variables, computed by the pre-analysis.
   */
  public static void setFinalsMap( IFinalsMap finalsMap ) {
    _finalsMap = finalsMap != null ? finalsMap : DummyFinalsMap.INSTANCE;
  }

  public static IFinalsMap getFinalsMap() {
    return _finalsMap;
  }

  /**
   * Binds the variable to the region: globals in the global table, other variables in the method
   * variables on the top of the stack.
   */
  public boolean setRegion( ISimpleLValue simpleLValue, Region region ) {
    // Globals, and any variable when no method frame is on the stack, go to the global table.
    if( simpleLValue instanceof GlobalVariable || getCallsStackVariables().isEmpty() ) {
      return modifiableGlobals().setRegion( simpleLValue, region );
    }
    IMethodVariables top = peekCallStackVariables();
    // MethodVariables is tried before the generic table. A frame of neither kind is left unchanged
    // and false is returned.
    if( top instanceof MethodVariables ) {
      return ((MethodVariables)top).setRegion( simpleLValue, region );
    }
    if( top instanceof IModifiableSimpleLValueTable ) {
      return ((IModifiableSimpleLValueTable)top).setRegion( simpleLValue, region );
    }
    return false;
  }

  /**
   * Removes the variable from the environment.
   *
   * @return the region the variable was bound to or <code>null</code>
   */
  public Region removeVariable( ISimpleLValue simpleLValue ) {
    if( simpleLValue instanceof GlobalVariable || getCallsStackVariables().isEmpty() ) {
      return modifiableGlobals().removeVariable( simpleLValue );
    }
    IMethodVariables top = peekCallStackVariables();
    if( top instanceof MethodVariables ) {
      return ((MethodVariables)top).removeVariable( simpleLValue );
    }
    if( top instanceof IModifiableSimpleLValueTable ) {
      return ((IModifiableSimpleLValueTable)top).removeVariable( simpleLValue );
    }
    return null;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The clone is registered before its members are cloned, so references back to this
    // environment resolve to the clone.
    Environment clone = (Environment)super.clone();
    clones.put( this, clone );
    clone.setGlobals( (ModifiableFlatSimpleLValueTable)UDeepCloning.getClone( clones,
                                                                               (IDeepCloneable)modifiableGlobals() ) );
    ArrayList<IMethodVariables> stack = getCallsStackVariables();
    // A new list is made so that pushing or popping frames on the clone leaves the original stack
    // unchanged. The +2 leaves room for two frames.
    ArrayList<IMethodVariables> clonedStack = new ArrayList<IMethodVariables>( stack.size() + 2 );
    for( IMethodVariables variables : stack ) {
      clonedStack.add( UDeepCloning.tryClone( clones, variables ) );
    }
    clone.setStackVariables( clonedStack );
    Region thrownRegion = getThrownRegion();
    if( thrownRegion != null ) {
      // The thrown region is cloned only when set; otherwise the shallow copy's null carries over.
      clone.setThrownRegion( Region.CLONER.cloneElement( clones, thrownRegion ) );
    }
    return clone;
  }

  @Override
  public String toString() {
    return "globals: " + globals() + ", stack: " + getCallsStackVariables(); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
