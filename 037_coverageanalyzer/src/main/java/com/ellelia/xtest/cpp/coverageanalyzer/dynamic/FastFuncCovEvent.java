/*
 * Decodes function coverage, where each function owns exactly one cell and the cells follow the
 * order of the function table.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.cpp.util.coverage.statical.FastCoverageTabElement;
import com.ellelia.xtest.cpp.util.coverage.statical.Function;

import java.util.HashMap;
import java.util.Map;

public class FastFuncCovEvent extends FastCovEvent {

  public FastFuncCovEvent(int pid, 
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
    // The table's own offsets and the functions map are not read here; this counter alone picks
    // the cell, so the n-th table entry reads cell n.
    int functionIdOffset = 0;

    if (_covDataUnitSize == BIT_MODE && fastCovErrorCheckEnabled()) {
      checkBitCoverageDataConsistency();
    }

    for (FastCoverageTabElement fastCoverageTabElement : functionOffsets) {
      boolean[] aCoverageData = new boolean[1];
      aCoverageData[0] = getCoverageValue(functionIdOffset);
      // A repeated function id keeps only the value of its last entry.
      result.put(fastCoverageTabElement.getFuncId(), aCoverageData);
      functionIdOffset++;
    }
    return result;
  }

}
