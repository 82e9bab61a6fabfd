/*
 * Event carrying a per-element coverage table for one static data file, where each byte is FALSE,
 * TRUE or CORRUPTED.
 */
package com.ellelia.xtest.cpp.coverageanalyzer.dynamic;

import java.util.Arrays;
import java.util.Properties;

public class FastCoverageEvent extends Event {
  private final int _staticDataFileId;
  /**
   * The constructor stores this array and getTable returns it as is, so a change made through
   * either reference is seen by both.
   */
  private final byte[] _table;

  /**
   * Cell values; CORRUPTED marks data that failed a consistency check.
   */
  public static final byte FALSE = 0;
  public static final byte TRUE = 1;
  public static final byte CORRUPTED = 2;

  public FastCoverageEvent(int pid, int staticDataFileId, byte[] table) {
    super(0, pid); // id is always 0 for FastCoverageEvent
    _staticDataFileId = staticDataFileId;
    _table = table;
  }

  public int getStaticDataFileID() {
    return _staticDataFileId;
  }

  public byte[] getTable() {
    return _table;
  }

  @Override
  protected void debugGetFields(Properties fields) {
    super.debugGetFields(fields);
    fields.setProperty("STATIC_DATA_FILE_ID", String.valueOf(_staticDataFileId));
    fields.setProperty("TABLE", Arrays.toString(_table));
  }
}
