/*
 * Walks a tree of violation element descriptors depth-first, visiting each non-null descriptor
 * before its children. Each descriptor is handed to a visitor together with its depth, starting at
 * 0. As soon as a visitor returns true, the whole walk stops. dumpViolationDescription uses this
 * walk with a visitor that writes each descriptor's type, description, properties and comments to
 * a dumper and never stops early.
 */
package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.checker.internal.FAViolationElementDescriptor;

import java.util.Iterator;
import java.util.Map;

/**
 * Utility methods for working with {@link FAViolationElementDescriptor}.
 */
public final class UViolationDescriptors {
   
   private UViolationDescriptors() {
      super();
   }
   
   /**
    * Dumps descriptors using given {@link FAViolationDescriptorDumper}.
    */
   public static void dumpViolationDescription( FAViolationElementDescriptor[] aDescriptors,
      final FAViolationDescriptorDumper dumper ) {
      traverse( 0, aDescriptors, new IViolationDescriptorsTreeVisitor() {
         @Override
         public boolean visitDescriptor( int level, FAViolationElementDescriptor descriptor ) {
            String sDescription = dumper.getElementDescription( descriptor );
            dumper.addViolationElement( level, descriptor.getType(), sDescription );
            // Properties are written after the element line they belong to, in the order the map
            // iterates them.
            Iterator<Map.Entry<String, String>> propertiesIterator = descriptor.getProperties().entrySet().iterator();
            while( propertiesIterator.hasNext() ) {
               Map.Entry<String, String> entry = propertiesIterator.next();
               dumper.addViolationElementProperty( entry.getKey(), entry.getValue() );
            }
            dumper.addViolationElementComments( level, descriptor.getComments() );
            // Returning false keeps the walk going, so every non-null descriptor in the tree is
            // dumped.
            return false;
         }
      } );
   }

   /**
    * Traverses descriptors tree using given {@link IViolationDescriptorsTreeVisitor}.
    */
   public static void traverseDescriptorsTree( FAViolationElementDescriptor[] aDescriptors,
      IViolationDescriptorsTreeVisitor visitor ) {
      traverse( 0, aDescriptors, visitor );
   }

   /**
    * A null entry is skipped together with its subtree; getChildren must return an array, and an
    * empty one ends the recursion. A true result from any depth returns at once up through every
    * level.
    */
   private static boolean traverse( int level, FAViolationElementDescriptor[] aDescriptors,
      IViolationDescriptorsTreeVisitor visitor ) {
      for( FAViolationElementDescriptor descriptor : aDescriptors ) {
         if( descriptor != null ) {
            if( visitor.visitDescriptor( level, descriptor ) ) {
               return true;
            }
            if( traverse( level + 1, descriptor.getChildren(), visitor ) ) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Visitor of descriptors tree; returning <code>true</code> stops the traversal.
    */
   public interface IViolationDescriptorsTreeVisitor {
      
      boolean visitDescriptor( int level, FAViolationElementDescriptor descriptor );
      
   }
   
}
