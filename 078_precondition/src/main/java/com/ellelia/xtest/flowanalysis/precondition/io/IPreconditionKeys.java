/*
 * Holds the JSON field names shared by the precondition reader and writer. A key renamed here
 * changes both the input format that is accepted and the output format that is produced.
 */
package com.ellelia.xtest.flowanalysis.precondition.io;

public interface IPreconditionKeys {

   /**
    * Written at the top of the output only when the global property enables showing the version.
    */
   static final String FA_VERSION = "faVersion";
   static final String ENTRY_POINT_METHOD = "entryPointMethod";
   static final String ENTRY_POINT_FILE = "entryPointFile";
   static final String TARGET_OBJECT_TYPE = "targetObjectType";
   /**
    * LINE names a single line value, while LINES names the array whose presence makes the reader
    * build a SpecificLinesInput.
    */
   static final String LINE = "line";
   static final String LINES = "lines";
   static final String RESULTS = "results";
   /**
    * The reader uses this key for the file matcher that selects the lines to cover, defaulting to
    * "*".
    */
   static final String FILE_NAME = "fileName";
   static final String VARIABLE_DESC = "variableDesc";
   static final String METHOD_CALLS = "methodCalls";
   static final String NAME = "name";
   static final String SIG = "sig";
   static final String TYPE = "type";
   static final String KIND = "kind";
   static final String SET_OF_PRECONDITIONS = "setOfPreconditions";
   static final String COMPLETED_DATA = "completedData";
   static final String VARIABLE_USED = "variablesUsed";
   static final String CONDITION = "condition";
   static final String CONDITIONS = "conditions";
   static final String LOCATIONS = "locations";
   /**
    * The reader takes the root array of input items from this key.
    */
   static final String INPUT_DATA = "inputData";
   static final String PATH = "path";
   static final String PATHS = "paths";
   static final String PATH_STATUS = "pathStatus";
   static final String EXCEPTION_TYPE = "exceptionType";
   static final String LINES_TO_COVER = "linesToCover";
   static final String ANALYSIS_ERRORS = "analysisErrors";
   static final String METHOD_KINDS = "methodKinds";
   /**
    * ID and PARENT_ID are written by ParentableVariableDescription to link a variable to its
    * parent.
    */
   static final String ID = "id";
   static final String PARENT_ID = "parentId";
   static final String TRACE = "trace";
   static final String INDEXES = "indexes";
   static final String PARAMETERS = "parameters";
   /**
    * PARSE_ERRORS and GRAPHS_FAILED are the final two arrays written after the results.
    */
   static final String PARSE_ERRORS = "parseErrors";
   static final String GRAPHS_FAILED = "graphsFailed";
}
