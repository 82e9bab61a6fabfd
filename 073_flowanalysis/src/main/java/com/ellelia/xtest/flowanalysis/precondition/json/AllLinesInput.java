package com.ellelia.xtest.flowanalysis.precondition.json;

import java.util.List;

/**
 * Allows to match a method for which any line of the code should be covered.
 */
public class AllLinesInput extends PreconditionInput {

  /**
   * Method call strategies are passed on and not stored.
   */
  public AllLinesInput(String sEntryPointMethod,
                       String sEntryPointFileMatcher,
                       String sTargetObjectType,
                       String sLinePointFileMatcher,
                       List<String> sMethodCallStrategy) {
    super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
  }

  @Override
  public boolean matchLine(int line) {
    return true;
  }
  

}
