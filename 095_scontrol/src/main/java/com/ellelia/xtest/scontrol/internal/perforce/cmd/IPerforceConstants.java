/*
 * Package-private string constants for building and parsing p4 command lines; fields in an
 * interface are implicitly public, static and final.
 */
package com.ellelia.xtest.scontrol.internal.perforce.cmd;

interface IPerforceConstants
{
  String SYNC_COMMAND = "sync";
  String STDOUT_ARG = "-o";
  /**
   * P4Command treats a working path starting with this as a depot path and runs p4 without a
   * working directory.
   */
  String DOUBLE_SLASH = "//";
  String VIEW_TOKEN = "View:";
  String BY_TOKEN = "by";
  String BATCH_INPUT_ARG = "-i";

  // separators
  String TAB = "\t";
  String BACKSLASH = "\\";
  String CHANGE_TOKEN = "Change";
  String P4_EXE = "p4";
  String CLIENT_NAME_ARG = "-c";

  String EMPTY = "";
  String SINGLE_SPACE = " ";
  String DEPOT_PREFIX = "//";
}
