package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;

/**
 * Represents a null reference
 */
public class NullReference extends Value
{
   private static final long serialVersionUID = 1L;

   /**
    * Only one
    */
   public static final NullReference INSTANCE = new NullReference();

   // PRIVATE

   private NullReference()
   {
      // only statically
   }

   @Override
   public int getId()
   {
      // Fixed id shared by the single instance.
      return Integer.MAX_VALUE;
   }

   @Override
   public boolean mayRepresentNull()
   {
      return true;
   }

   @Override
   public boolean equalValue( Value value )
   {
      // Only the singleton counts as equal, so comparison is by identity.
      return value == INSTANCE;
   }

   /**
    * Used by deserialization to ensure that instances of this class are treated like singletons
    */
   protected Object readResolve()
   {
      return INSTANCE;
   }

   @Override
   public void accept( IExpressionVisitor visitor )
   {
      visitor.visit( this );
   }

   /**
    * Nothing to write; readResolve maps any read instance back to INSTANCE.
    */
   @Override
   public void processExpression( ICfgProcessor writer )
   {
   }
}
