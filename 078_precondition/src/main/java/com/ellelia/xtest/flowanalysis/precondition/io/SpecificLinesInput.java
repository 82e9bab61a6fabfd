/*
 * Precondition input that accepts only the listed line numbers.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import java.util.List;

public class SpecificLinesInput extends PreconditionInput {

   private final int[] _aLines;

   public SpecificLinesInput(
      String sEntryPointMethod, String sEntryPointFileMatcher, String sTargetObjectType,
      String sLinePointFileMatcher, int[] aLines, List<String> sMethodCallStrategy) {
      super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
      _aLines = aLines;
   }

   @Override
   public boolean matchLine( int line ) {
      // The unknown-line marker never matches, even if -1 appears in the array.
      if( line == UNKNOWN_OUTPUTS ) return false;
      // A linear scan of the array, so duplicate entries do no harm.
      for( int lineToCover : _aLines ) {
         if( lineToCover == line )
           return true;
      }
      return false;
   }
}
