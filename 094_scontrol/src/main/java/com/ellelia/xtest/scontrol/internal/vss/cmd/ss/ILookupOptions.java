package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

/**
 * Options for locate command
 */
public interface ILookupOptions {

  /**
   * Use flag to search for files
   */
  public static final int LOCATE_FILE = 0x0001;

  /**
   * Use flag to search for projects
   */
  public static final int LOCATE_PROJECT = 0x0002;

  /**
   * Is query should be in scope of VSS_Name
   */
  public static final int MATCH_VSS_NAME = 0x0004;

  /**
   * Is query should be in scope of VSS_Path
   */
  public static final int MATCH_VSS_PATH = 0x0008;

  /**
   * Is query should be in scope of Local_Path
   */
  public static final int MATCH_LOCAL_PATH = 0x0010;

  /**
   * The match is exact in value, ignoring case
   */
  public static final int EXACT_MATCH = 0x0020;

  /**
   * The match is regular expression
   */
  public static final int REGEXP_MATCH = 0x0000;

}
