package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import java.util.Collection;

/**
 * Utilities related to {@link ISimpleExpression}.
 */
public final class USimpleExpression {

   private USimpleExpression() {}

   /**
    * Empty input returns the shared EMPTY array instead of a new one, so callers must not write
    * into the result.
    */
   public static ISimpleExpression[] toArray( Collection<ISimpleExpression> coll ) {
      int size = coll.size();
      // An array of the exact size lets Collection.toArray fill it in place instead of allocating
      // another.
      return size == 0 ? EMPTY : coll.toArray( new ISimpleExpression[size] );
   }

   public static final ISimpleExpression[] EMPTY = new ISimpleExpression[0];

}
