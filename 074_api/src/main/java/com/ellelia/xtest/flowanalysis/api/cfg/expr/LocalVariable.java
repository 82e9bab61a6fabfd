/*
 * Scoped variable for a local scope. Its construction and serialization are inherited from
 * ScopedVariable; it adds only dispatch to the LocalVariable overload of the expression visitor
 * and a shared empty array.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.LocalScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a local variable.
 */
public class LocalVariable extends ScopedVariable
{

   /**
    * Serialization version
    */
   private static final long serialVersionUID = 1L;

   // PUBLIC

   /**
    * see base type
    */
   public LocalVariable( ICfgReadProcessor reader )
   {
      super( reader );
   }

   /**
    * see base type
    */
   public LocalVariable( IModelGeneralType type, String sName, LocalScope scope, long flags )
   {
      super( type, sName, scope, flags );
   }

   @Override
   public void processExpression( ICfgProcessor writer )
   {
      // Writes nothing beyond the superclass fields, matching the reader constructor, which reads
      // nothing extra.
      super.processExpression( writer );
   }

   @Override
   public void accept( IExpressionVisitor visitor )
   {
      visitor.visit( this );
   }

   /**
    * Empty array of this type
    */
   public static final LocalVariable[] EMPTY = new LocalVariable[0];
}
