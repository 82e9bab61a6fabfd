package com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind;

import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.UMethodKindMatcherCreator;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.method.kind.matcher.model.IModelMethodMatcher;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Computes method kinds from model methods and renders a set of kinds as one stable string.
 */
public class UMethodKind {

   /**
    * Get method kinds of given method.
    * 
    * @param iMethod method to examine
    * @return set of method kind
    */
   public static Set<String> getMethodKinds( IModelMethod iMethod ) {
      Set<String> kinds = new HashSet<>();
      for( String sKind : IMethodKind.MODEL_METHOD_KINDS ) {
         // The declaring type is passed as the root type, so kinds relative to the type under test
         // are judged against the method's own type.
         IModelMethodMatcher matcher = UMethodKindMatcherCreator.createModelMethodKindMatcher( sKind, iMethod.getDeclaringType() );
         // A kind with no matcher is skipped rather than failing.
         if( matcher != null && matcher.match( iMethod ) ) {
            kinds.add( sKind );
         }
      }
      return kinds;
   }

   /**
    * Gets method kinds as sorted string - separated by ,
    * 
    * @param methodKinds set of method kinds
    * @return sorted string
    */
   public static String getMethodKindsString( Set<String> methodKinds ) {
      // Sorting makes the string independent of the hash set's iteration order, so equal sets
      // always give equal strings; an empty set gives an empty concatenation.
      String[] asMethodKinds = methodKinds.toArray( new String[ methodKinds.size() ] );
      Arrays.sort( asMethodKinds );
      return UString.concatenate( asMethodKinds, "," );
   }
}
