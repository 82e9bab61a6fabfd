/*
 * Static helpers that render references and values as text. Reference dumps prefer visible
 * references, fall back to invisible ones in brackets on request, and can drop references whose
 * traversal path holds arithmetic once a plainer one has been printed. Dumps are gathered in a
 * case-insensitive sorted set, so lines equal but for case collapse into one.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.dumping;

import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ReferenceDumper;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.References.Reference;
import com.ellelia.xtest.flowanalysis.cfg.dumper.ExpressionDumper;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public final class USimulationStateDumping {

   private USimulationStateDumping() {
      //prevent instantiation
   }

   public static String dumpReferences( ReferenceDumper dumper, References references ) {
      // Defaults: invisible references are shown when no visible one exists, and arithmetic
      // filtering is off.
      return dumpReferences( dumper, references, true, false );
   }

   public static String dumpReferences( ReferenceDumper dumper,
                                        References references,
                                        boolean bNeedInvisible,
                                        boolean filterArithmetics ) {
      Collection<Reference> visibleReferences = references.visibleReferences();
      // Any visible reference wins; invisible ones are then ignored even if every visible one
      // dumps to null, which yields null.
      if( !visibleReferences.isEmpty() ) {
         String result = getReferencesCollectionDump( dumper, visibleReferences, filterArithmetics );
         return result;
      }
      else if( bNeedInvisible ) {
         return '[' + getReferencesCollectionDump( dumper, references.invisibleReferences(), filterArithmetics ) + ']';
      }
      else {
         // Null signals that nothing is to be shown for these references.
         return null;
      }
   }

   public static String getReferencesCollectionDump( ReferenceDumper dumper, Collection<Reference> references, boolean filterArithmetics ) {
      List<Reference> sortedReferences = new ArrayList<Reference>( references );
      // References without arithmetic in their path move to the front, which the early break below
      // relies on.
      Collections.sort( sortedReferences, _BY_CONTAINING_ARITHMETIC_OPERATION );

      Collection<String> result = new TreeSet<String>( String.CASE_INSENSITIVE_ORDER );
      for( Reference reference : sortedReferences ) {
         // Because of the sort, this break drops every remaining arithmetic reference: plain a and
         // arithmetic b+1 give only a, while arithmetic-only c+1 and d+2 give just c+1.
         if( filterArithmetics && !result.isEmpty() && reference.containsArithmeticOperationInTraversalPath() ) {
            break;
         }

         String referenceDump = dumper.dumpReference( reference );
         // References the dumper cannot render are skipped and do not count toward the filter.
         if( referenceDump != null ) {
            result.add( referenceDump );
         }
      }
      // Empty input, or input where every dump is null, gives null rather than an empty list.
      if( result.isEmpty() ) {
         return null;
      }
      return UCollection.dumpNotEmptyCollection( result );
   }

   public static String getValueDump( Value value ) {
      // A null value is written as the text null instead of going to the dumper.
      if( value == null ) {
         return "null"; //$NON-NLS-1$
      }
      return _DUMPER.dump( value );
   }

   /**
    * An expression dumper that changes only one hook: value providers are dumped as null.
    */
   private static final ExpressionDumper _DUMPER
      = new ExpressionDumper() {
         protected String dumpValueProvider( IValueProvider expression ) {
            return null;
         }
      };

   /**
    * Orders references without arithmetic before those with it and treats references in the same
    * group as equal.
    */
   private static final Comparator _BY_CONTAINING_ARITHMETIC_OPERATION = new Comparator() {
      public int compare( Object o1, Object o2 ) {
         Reference r1 = (Reference)o1;
         Reference r2 = (Reference)o2;

         if( r1.containsArithmeticOperationInTraversalPath() ) {
            return r2.containsArithmeticOperationInTraversalPath() ? 0 : 1;
         }
         else {
            return r2.containsArithmeticOperationInTraversalPath() ? -1 : 0;
         }
      }
   };

}
