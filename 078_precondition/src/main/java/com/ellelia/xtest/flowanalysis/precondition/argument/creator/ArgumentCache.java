/*
 * Keeps, for each thread, a map from expression to the Argument built for it, reached through the
 * single shared INSTANCE. ArgumentCreator looks entries up with get and stores new ones with put.
 * clearCacheForThread empties only the calling thread's map.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;

import java.util.HashMap;
import java.util.Map;

public class ArgumentCache {

  //=========================================================================
  // PUBLIC INTERFACE
  //=========================================================================

  public static final ArgumentCache INSTANCE = new ArgumentCache();

  //=========================================================================
  // PRIVATE PART
  //=========================================================================

  private ThreadLocal<Map<IExpression,Argument>> _cache = new ThreadLocal<Map<IExpression,Argument>>() {
    @Override
    protected Map<IExpression,Argument> initialValue() {
      // Each thread gets its own HashMap the first time it calls get, so entries stored by one
      // thread are not visible to another; lookups depend on the equals and hashCode of the
      // IExpression keys.
      return new HashMap<>();
    }
  };

  //-------------------------------------------------------------------------

  public void put( IExpression expr, Argument arg ) {
    _cache.get().put( expr, arg );
  }

  //-------------------------------------------------------------------------

  public Argument get( IExpression expr ) {
    return _cache.get().get( expr );
  }

  //-------------------------------------------------------------------------

  public void clearCacheForThread() {
    // Without this call, a later lookup on this thread for an equal expression returns the
    // argument built earlier.
    _cache.get().clear();
  }

}
