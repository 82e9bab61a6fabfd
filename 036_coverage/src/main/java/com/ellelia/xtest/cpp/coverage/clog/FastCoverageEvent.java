/*
 * Event carrying a whole coverage table for one static data file at once, and declaring byte codes
 * FALSE, TRUE and CORRUPTED; the base event id is fixed at zero.
 */
package com.ellelia.xtest.cpp.coverage.clog;

import java.util.Arrays;
import java.util.Properties;

/**
 * Represents a coverage event.
 * 
 */
public class FastCoverageEvent extends Event {

  private final int      _staticDataFileId;
  /**
   * Kept by reference: getTable returns the same array passed to the constructor, so later changes
   * by either side are visible to both.
   */
  private final byte[]   _table;
  
  public static final byte FALSE     = 0;
  public static final byte TRUE      = 1;
  public static final byte CORRUPTED = 2;
  

  public FastCoverageEvent(final int pid, final int staticDataFileId, final byte[] table) {
    super(0, pid);
    _staticDataFileId = staticDataFileId;
    _table = table;
  }

  /**
   * Returns the StaticDataFileID id.
   * 
   * @return the StaticDataFileID
   */
  public int getStaticDataFileID() {
    return _staticDataFileId;
  }
  
  /**
   * Returns the coverage table.
   * 
   * @return the coverage table
   */
  public byte[] getTable() {
    return _table;
  }

  @Override
  protected void debugGetFields(final Properties fields) {
    super.debugGetFields(fields);
    fields.setProperty("MAP_LOCAL_ID", String.valueOf(_staticDataFileId));
    fields.setProperty("TABLE", Arrays.toString(_table));
  }
}
