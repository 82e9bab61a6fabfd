/*
 * Links a coverage data file id to a MapUniqueId for one process.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import com.ellelia.xtest.cpp.util.coverage.statical.MapUniqueId;

import java.util.Properties;

public class CoverageDataFileIdEvent extends Event {
  private final MapUniqueId _uniqueId;

  public CoverageDataFileIdEvent(int pid, int coverageDataFileId, MapUniqueId uniqueId) {
    // The file id fills the base id slot, so getId returns the coverage data file id.
    super(coverageDataFileId, pid);
    _uniqueId = uniqueId;
  }

  public MapUniqueId getUniqueId() {
    return _uniqueId;
  }

  @Override
  protected void debugGetFields(Properties fields) {
    super.debugGetFields(fields);
    // String.valueOf prints "null" when no unique id was given.
    fields.setProperty("UNIQUE_ID", String.valueOf(_uniqueId));
  }
}
