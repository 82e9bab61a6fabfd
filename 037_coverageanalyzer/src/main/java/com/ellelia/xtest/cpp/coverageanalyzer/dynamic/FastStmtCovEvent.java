/*
 * Decodes statement coverage, giving each function in the table one flag per statement, read from
 * consecutive cells starting at that function's offset.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.cpp.util.coverage.statical.Element;
import com.ellelia.xtest.cpp.util.coverage.statical.FastCoverageTabElement;
import com.ellelia.xtest.cpp.util.coverage.statical.Function;

import java.util.HashMap;
import java.util.Map;

public class FastStmtCovEvent extends FastCovEvent {

  public FastStmtCovEvent(int pid, 
    int staticDataFileId, 
    int covDataUnitSize,
    byte[] dataBuffer,
    boolean isBigEndian,
    boolean fastCovErrorCheckEnabled) {
    super(pid, staticDataFileId, covDataUnitSize, dataBuffer, isBigEndian, fastCovErrorCheckEnabled);
  }

  @Override
  protected Map<String, boolean[]> calculateCoverageInfos(FastCoverageTabElement[] functionOffsets,
      Map<String, Function> functions) {

    Map<String,boolean[]> result = new HashMap<>();

    if (_covDataUnitSize == BIT_MODE && fastCovErrorCheckEnabled()) {
      checkBitCoverageDataConsistency();
    }

    for (FastCoverageTabElement fastCoverageTabElement : functionOffsets) {
      // Every table id must be present in functions; a missing one yields null, and the next line
      // then throws NullPointerException.
      Function function = functions.get(fastCoverageTabElement.getFuncId());
      Map<Integer,Element> statements = function.getStatements();
      boolean[] aCoverageData = new boolean[statements.size()];

      // The statement count comes from the static function data, not from the buffer, so a
      // function at offset 10 with 3 statements reads cells 10, 11 and 12.
      for (int i=0;i<statements.size();++i) {
        aCoverageData[i] = getCoverageValue(fastCoverageTabElement.getOffset() + i);
      }
      result.put(fastCoverageTabElement.getFuncId(), aCoverageData);
    }
    return result;
  }

}
