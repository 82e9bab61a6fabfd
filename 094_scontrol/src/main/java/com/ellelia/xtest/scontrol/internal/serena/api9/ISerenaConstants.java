/*
 * Shared constants for the Dimensions client commands: process exit codes, the operation names
 * passed after "-op", attribute ids looked up in query output, flag values for parameters, the
 * root directory id and the name of the DM_ROOT environment variable.
 */
package com.ellelia.xtest.scontrol.internal.serena.api9;

public interface ISerenaConstants
{
  ///////////////////////
  // Serena constants

  int EXIT_SUCCESS = 0;
  /**
   * Exit codes compared against the client's process status; AbstractSDCommand treats any value
   * other than EXIT_SUCCESS as a failure.
   */
  int EXIT_FAILURE = 1;
  int EXIT_ARGUMENT_PROBLEM = 10;
  int EXIT_CONNECT_PROBLEM = 11;
  int EXIT_TIMEOUT = 12;

  int EXIT_API_INIT_PROBLEM = 13;


  ///////////////////////
  // Serena op-s

  String OP_EXEC = "ExecCommand";
  String OP_QUERY_ITEMS_BY_NAME = "QueryItemsByName";
  String OP_QUERY_MULTIPLE_ITEMS_BY_NAME = "QueryMultipleItemsByName";
  String OP_QUERY_ITEMS_BY_ID = "QueryItemsById";
  String OP_QUERY_WORKSETS = "QueryWorksets";
  String OP_CHECK_CONNECTION = "CheckConnection";
  String OP_MULTI_COMMAND = "MultipleOperations";

  ///////////////////////
  // Serena basic data

  String PCMS_ATTR_FILENAME = "-201";
  String PCMS_ATTR_FILE_VERSION = "-202";
  String PCMS_ATTR_ITEM_SPEC_UID = "-203";
  String PCMS_ATTR_DIR_UID = "-204";

  String PCMS_ATTR_EDITABLE = "-210";
  String PCMS_ATTR_DIRPATH = "-212";
  String PCMS_ATTR_REVISED_DATE = "-214";

  String PCMS_ATTR_CREATE_DATE = "-401";
  String PCMS_ATTR_ORIGINATOR = "-402";

  // Serena workset
  String PCMS_ATTR_WS_DIR = "-900";

  String DEFAULT_FILE_TYPE_SRC = "SRC";

  /**
   * PARAM_TRUE is also read by AbstractSDQuery as an attribute value count of one.
   */
  String PARAM_TRUE = "1";
  String PARAM_FALSE = "0";
  String PARAM_UNSET = "-";

  String ROOT_DIRUID = "0";

  ///////////////////////
  // Env variables

  String DM_ROOT = "DM_ROOT";

  String UI_INFO_END = "</info>";
  String UI_INFO_BEGIN = "<info>";

}
