/*
 * Base for precondition argument nodes: evaluation hands this node back to the evaluator, toString
 * reuses getPresentation, and contains searches recursively through getRelatedLArguments.
 * Subclasses must supply equals and hashCode, because contains decides a match by equality.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument;

import com.ellelia.xtest.flowanalysis.precondition.PreconditionException;

public abstract class AbstractBaseArgument implements IArgument {

   @Override
   public final IArgument evaluate( ArgumentEvaluator evaluator )
      throws PreconditionException {
      IArgument result = evaluator.evaluate( this );
      return result;
   }

   @Override
   public String toString() {
      return getPresentation();
   }

   @Override
   public boolean contains( IArgument argument ) {
      // Equality, not identity, decides a match, so an equal but separate copy inside the tree
      // also counts.
      if( argument.equals( this ) ) {
         return true;
      }
      for( IArgument relatedArgument : getRelatedLArguments() ) {
         // A null child is skipped, so later children in the list are still
         // examined.
         if( relatedArgument == null ) {
            continue;
         } else if( relatedArgument.contains( argument ) ) {
            return true;
         }
      }
      return false;
   }

   @Override
   public abstract int hashCode();

   @Override
   public abstract boolean equals( Object obj );
}
