/*
 * Precondition input that accepts every line in the matched files; the reader creates it when an
 * input item has no lines array.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

import java.util.List;

public class AllLinesInput extends PreconditionInput {

   public AllLinesInput(
      String sEntryPointMethod, String sEntryPointFileMatcher, String sTargetObjectType, String sLinePointFileMatcher, List<String> sMethodCallStrategy) {
      super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
   }

   @Override
   public boolean matchLine(int line) {
      // Returns true for every value, including UNKNOWN_OUTPUTS, which SpecificLinesInput rejects.
      return true;
   }
}
