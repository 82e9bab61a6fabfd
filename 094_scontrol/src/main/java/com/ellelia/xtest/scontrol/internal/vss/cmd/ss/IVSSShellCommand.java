package com.ellelia.xtest.scontrol.internal.vss.cmd.ss;

/**
 * Command names and flags passed as separate arguments to the ss executable; each flag is one
 * argument string, with no value split off.
 */
public interface IVSSShellCommand {

  /**
   * Custom command for ss.exe
   *
   */
  static final String CMD_GET = "GET";
  /**
   * The three get flags are used together: either replace-writable or merge-writable, then
   * keep-writable and compare-by-content.
   */
  static final String FLAG_GET_REPLACE_WRITEONLY = "-GWR";
  static final String FLAG_GET_MERGE_WRITEONLY = "-GWM";
  static final String FLAG_GET_COMPARE_BY_CONTENT = "-GCC";
  static final String FLAG_KEEP_LOCAL_WRITABLE = "-W";
  static final String FLAG_COMMENT = "-C";
  static final String FLAG_CHECKOUT_AFTER_ADD = "-K";

  static final String CMD_DIFF = "DIFF";

  /**
   * Use locate to search on current project
   */
  static final String CMD_LOCATE = "locate";

  /**
   * automatic confirm files while getting them
   */
  static final String FLAG_AUTO_CONFIRM = "-I-Y";
  /**
   * automatic reject files while getting them
   */
  static final String FLAG_AUTO_REFUSE = "-I-N";
  /**
   * Recursive execute of ss.exe command
   */
  static final String FLAG_RECURSE = "-R";

  /**
   * Add file to project
   */
  static final String CMD_ADD_FILE = "ADD";
  /**
   * Set current VSS project
   */
  static final String CMD_SET_CURRENT_PROJECT = "CP";

  /**
   * Set local working directory
   */
  static final String CMD_SET_LOCAL_WORKDIR = "Workfold";

  /**
   * Final project spec will be as follows "myProjectPath"/"myProjectName"
   */
  static final String CMD_CREATE_PROJECT = "Create";

  /**
   * destroy file/project completely
   */
  static final String CMD_DESTROY_ITEM = "Destroy";

  /**
   * undo check out of ITEM
   */
  static final String CMD_UNDO_CHECKOUT = "Undocheckout";

  /**
   * Default executable; preferences can override it, but getId always reports this name.
   */
  static final String EXECUTABLE_NAME = "ss.exe";
}
