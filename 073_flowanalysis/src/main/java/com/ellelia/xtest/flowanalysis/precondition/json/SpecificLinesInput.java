/*
 * Matches only the line numbers given at construction, by a linear scan of the array.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

import java.util.List;

/**
 * Allows to match a method for which some specific lines are requested to cover.
 */
public class SpecificLinesInput extends PreconditionInput {

  public SpecificLinesInput(String sEntryPointMethod,
                            String sEntryPointFileMatcher,
                            String sTargetObjectType,
                            String sLinePointFileMatcher,
                            int[] aLines,
                            List<String> sMethodCallStrategy) {
    super(sEntryPointMethod, sEntryPointFileMatcher, sTargetObjectType, sLinePointFileMatcher, sMethodCallStrategy);
    // The array is stored as given, so later changes by the caller change which lines match.
    _aLines = aLines;
  }
  
  @Override
  public boolean matchLine(int line) {
    // UNKNOWN_OUTPUTS (-1) is rejected before the scan, so -1 never matches even if the array
    // contains it.
    if (line == UNKNOWN_OUTPUTS) {
      return false;
    }
    
    for (int lineToCover : _aLines) {
      if (lineToCover == line) {
        return true;
      }
    }
    
    return false;
  }
  
  private final int[] _aLines;

}
