/*
 * Maps expressions to arguments already built for them, with a separate HashMap per thread behind
 * the shared INSTANCE, so a lookup on one thread never sees another thread's entries.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;

import java.util.HashMap;
import java.util.Map;

public class ArgumentCache {
  private ThreadLocal<Map<IExpression, Argument>> _cache = new ThreadLocal<Map<IExpression, Argument>>() {
    @Override
    protected Map<IExpression, Argument> initialValue() {
      return new HashMap<>();
    }
  };

  public void put( IExpression expression, Argument argument ) {
    _cache.get().put( expression, argument );
  }

  public Argument get( IExpression expression ) {
    return _cache.get().get( expression );
  }

  /**
   * Clears only the calling thread's map; entries stay until this is called.
   */
  public void clearCacheForThread() {
    _cache.get().clear();
  }

  public final static ArgumentCache INSTANCE = new ArgumentCache();
}
