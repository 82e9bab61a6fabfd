/*
 * Shared option definitions and values; OPT_CONFIG_FILE has no .psrc pattern, so its getPsrcFormat
 * returns null.
 */
package com.ellelia.xtest.cpp.util.options;

public interface ICppOptionConstants {

  CppOption OPT_CONFIG_FILE = new CppOption("--psrc={0}", null);
  CppOption OPT_TMP_DIR = new CppOption("--temporary-directory={0}", "pscom.tmpDir {0}");

  String OPT_VAL_ON = "on";
  String OPT_VAL_OFF = "off";
  String OPT_VAL_CMD_SEPARATOR = "--";

  /**
   * Name of executable standard analyzer.
   */
  String CPPTESTCC_EXEC_NAME = "cpptestcc1";

}
