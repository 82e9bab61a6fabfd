/*
 * JSON field names shared by the precondition reader and writer. The reader takes inputData as the
 * root array and reads entryPointMethod, entryPointFile, targetObjectType, fileName and lines from
 * each item. The writer emits faVersion and results at the top level, and each parentable variable
 * description writes id, parentId, name, sig, kind and type.
 */
package com.ellelia.xtest.flowanalysis.precondition.json;

public interface IPreconditionKeys {
  
  public static final String FA_VERSION = "faVersion";
  public static final String ENTRY_POINT_METHOD = "entryPointMethod";
  public static final String ENTRY_POINT_FILE = "entryPointFile";
  public static final String TARGET_OBJECT_TYPE = "targetObjectType";
  public static final String LINE = "line";
  public static final String LINES = "lines";
  public static final String RESULTS = "results";
  /**
   * The reader uses this key for the file whose lines are matched, not for the entry-point file.
   */
  public static final String FILE_NAME = "fileName";
  public static final String VARIABLE_DESC = "variableDesc";
  public static final String METHOD_CALLS = "methodCalls";
  public static final String NAME = "name";
  public static final String SIG = "sig";
  public static final String TYPE = "type";
  public static final String KIND = "kind";
  public static final String SET_OF_PRECONDITIONS = "setOfPreconditions";
  public static final String COMPLETED_DATA = "completedData";
  public static final String VARIABLE_USED = "variablesUsed";
  public static final String CONDITION = "condition";
  public static final String CONDITIONS = "conditions";
  public static final String LOCATIONS = "locations";
  public static final String INPUT_DATA = "inputData";
  public static final String PATH = "path";
  public static final String PATHS = "paths";
  public static final String PATH_STATUS = "pathStatus";
  public static final String EXCEPTION_TYPE = "exceptionType";
  public static final String LINES_TO_COVER = "linesToCover";
  public static final String METHOD_KINDS = "methodKinds";
  public static final String ID = "id";
  public static final String PARENT_ID = "parentId";
  public static final String TRACE = "trace";
  public static final String INDEXES = "indexes";
  public static final String PARAMETERS = "parameters";
  
}
