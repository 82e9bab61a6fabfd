/*
 * Collects the XML element and attribute names used to persist results, as constants shared by the
 * code that writes and reads that XML. Apart from the static methods that fill the Object-typed
 * fields, the interface has no behavior. Many names come in V1 and V2 pairs, a long spelling such
 * as "tool_name" beside a short one such as "toolName". Constants from different sections often
 * hold the same string, so only the enclosing element separates them. The String fields are
 * compile-time constants, so their values are copied into each class that uses them, and a change
 * here reaches callers only after they are recompiled.
 */
package com.ellelia.xtest.results.xapi.xml;

/**
 * Defines tags used in XML files to persist the results.
 */
@SuppressWarnings("nls")
public interface IResultsXmlTags {

   /**
    * TASK_LABEL_ATTR holds the same "label". DESC_ATTR shares "desc" with SOURCELESS_ELEM_DESC,
    * RULE_DESC_ATTR and CATEGORY_DESC_ATTR. Equal strings mean these names can be told apart only
    * by the element they sit on.
    */
   String LABEL_ATTR = "label";
   String DESC_ATTR = "desc";

   /**
    * The string "name" is also held by twelve later constants, among them CATEGORY_ID_ATTR,
    * METRIC_DISP_NAME_V2_ATTR and GOAL_NAME_ATTR. Each is its own literal, so changing this value
    * leaves those unchanged.
    */
   String NAME_ATTR = "name";

   /**
    * SESSION_GUID, METRIC_ID_V2_ATTR, RULE_ID_ATTR, GOAL_ID_ATTR and others repeat "id", and
    * THR_ID_ATTR gets it at run time from its begin$ method. Editing one of these fields does not
    * change the rest.
    */
   String ID_ATTR = "id";

   // projects section
   String PROJECTS_TAG = "Projects";
   /**
    * "Projects", "Project" and "Total" recur through separate constants in the metrics, coding
    * standards, execution, generation, flow analysis, tested files and code review sections. An
    * element named "Project" is identified only by where it sits in the tree.
    */
   String PROJECT_TAG = "Project";
   String TOTAL_TAG = "Total";

   /**
    * XML names are case-sensitive, so this "total" attribute and the "Total" tag are different
    * names. CATEGORY_TOTAL_RULES_COUNT_ATTR and DISTR_TOTAL_ATTR repeat "total".
    */
   String TOTAL_ATTR = "total";
   /**
    * "supp" is also the value of SUPPRESSED_V2_ATTR and SUPPRESSED_TASKS_ATTR. SUPP_REF_ATTR
    * differs from SUPPRESSION_REF ("refId").
    */
   String SUPPRESSED_ATTR = "supp";
   String SUPP_REF_ATTR = "suppRef";

   /**
    * No V2 partner for this attribute is declared, unlike most V1 entries.
    */
   String LINE_HASH_V1_ATTR = "lineHash";

   /* results session section */
   String RESULTS_SESSION_ROOT_TAG = "ResultsSession";

   /**
    * Equal to TIME_ATTR and to the THR_TIME_ATTR value, so the session time and any other "time"
    * attribute share one XML name.
    */
   String RESULTS_SESSION_TIME_ATTR = "time";

   /**
    * Despite its different constant name, the value matches ID_ATTR.
    */
   String SESSION_GUID = "id";

   /**
    * The V1 form joins lowercase words with an underscore, and the V2 form is camel case. Because
    * the strings differ, one element could carry both attributes without a name clash. Many later
    * attribute pairs follow this scheme, for example "tool_version" against "toolVer".
    */
   String TOOL_NAME_V1_ATTR = "tool_name";
   String TOOL_NAME_V2_ATTR = "toolName";

   String TOOL_ID_ATTR = "toolId";

   String TOOL_VERSION_V1_ATTR = "tool_version";
   String TOOL_VERSION_V2_ATTR = "toolVer";

   String OWNER_ID_ATTR = "ownerId";

   String TIME_ATTR = "time";

   String RESULT_INFO_TAG = "ResultInfo";

   /**
    * RESULT_STORAGE_ID_ATTR in the version info section holds the same "resultId".
    */
   String RESULT_ID_ATTR = "resultId";

   String VIOLATION_KEYS_ATTR = "violKeys";

   String RESULT_INFO_LIST_TAG = "ResultInfoList";

   /**
    * Holds the same "value" as PROPERTY_VALUE_V1_ATTR, so the bare prefix and that attribute are
    * one XML name.
    */
   String VALUE_V1_PREFIX = "value";

   /**
    * METRIC_LANG_ID_ATTR also holds "lang".
    */
   String LANGUAGE_ATTR = "lang";

   String TEST_CONFIG_ATTR = "config";

   String URGENT_ATTR = "urgent";

   String GOAL_URGENT_LEVELS_ATTR = "goals";

   /**
    * "sev" is repeated by SETUP_PROBLEM_SEVERITY_ATTR, RULE_SEVERITY_ATTR, TCDETAIL_SEV_ATTR and
    * the THR_SEVERITY_ATTR value.
    */
   String SEVERITY_ATTR = "sev";

   /**
    * VIOLATION_ID_V2_ATTR in the flow analysis section holds the same "violId", and its V1 partner
    * there is "violationId".
    */
   String VIOLATION_ID_ATTR = "violId";
   String UNBRANCHED_VIOLATION_ID_ATTR = "unbViolId";

   String SOURCE_RANGE_V1_ATTR = "sourceRange";
   String SOURCE_RANGE_V2_ATTR = "srcRng";

   // description of sourceless elements
   String SOURCELESS_ELEM_DESC = "desc";

   /* violation element description section */
   String VIOLATION_ELEMENT_DESC_V1_TAG = "ViolationElementDesc";
   /**
    * Tag pairs shorten the whole V1 word instead of changing word separators, so
    * "ViolationElementDesc" becomes "ElDesc". The type and properties tags below follow the same
    * pattern.
    */
   String VIOLATION_ELEMENT_DESC_V2_TAG = "ElDesc";

   String PATH_ELEMENT_TAG = "PathElem";

   String VIOLATION_ELEMENT_TYPE_V1_TAG = "ViolationElementType";
   String VIOLATION_ELEMENT_TYPE_V2_TAG = "ElType";

   /**
    * These two carry no V1 or V2 marker and have a single spelling.
    */
   String VIOLATION_ELEMENT_THROWN_TYPES = "thrownTypes";
   String VIOLATION_ELEMENT_THROWING_METHOD = "throwingMethod";

   String PROPERTIES_V1_TAG = "Properties";
   String PROPERTIES_V2_TAG = "Props";

   /**
    * Only V1 spellings exist for the single-property tag and its value attribute.
    * PROPERTIES_V2_TAG has no matching singular V2 constant.
    */
   String PROPERTY_V1_TAG = "Property";

   String PROPERTY_VALUE_V1_ATTR = "value";

   String ANNOTATIONS_TAG = "Anns";
   String ANNOTATION_TAG = "Ann";
   /**
    * "msg" is the same string as MESSAGE_V2_ATTR, THROWABLE_MESSAGE_ATTR and
    * SETUP_PROBLEM_MSG_ATTR.
    */
   String ANNOTATION_MSG_ATTR = "msg";
   String ANNOTATION_KIND_ATTR = "kind";

   String EXECUTION_ENV_ATTR = "execEnv";
   String TEST_CASE_ID_ATTR = "tcId";
   /**
    * "testCaseId" equals EXECUTION_TEST_CASE_ID_V2_ATTR and FUNCTIONAL_TEST_ID_ATTR.
    * TEST_CASE_ID_ATTR is the shorter "tcId", a different attribute name.
    */
   String LEGACY_TEST_CASE_ID_ATTR = "testCaseId";
   String TOOL_SOURCE_ATTR = "toolSource";
   String VIOLATION_DETAILS_ATTR = "violationDetails";
   String VIOLATION_FATAL_ATTR = "fatal";
   String TRAFFIC_REF_ATTR = "tfcRef";
   String ENVIRONMENT_REF_ATTR = "envRef";

   /**
    * Headers, body and MIME type each have a request ("req") and a response ("res") form. Timing
    * is "reqTime" for the request and "serverResTime" for the response, not a plain "resTime".
    */
   String FUNC_RESULT_TRAFFIC_DATA_TAG = "TrafficData";
   String FUNC_RESULT_TRAFFIC_TAG = "Traffic";
   String FUNC_RESULT_TRAFFIC_REQUEST_HEADERS_ATTR = "reqHeaders";
   String FUNC_RESULT_TRAFFIC_REQUEST_BODY_ATTR = "reqBody";
   String FUNC_RESULT_TRAFFIC_REQUEST_TYPE_ATTR = "reqMIMEType";
   String FUNC_RESULT_TRAFFIC_REQUEST_TIME_ATTR = "reqTime";
   String FUNC_RESULT_TRAFFIC_RESPONSE_HEADERS_ATTR = "resHeaders";
   String FUNC_RESULT_TRAFFIC_RESPONSE_BODY_ATTR = "resBody";
   String FUNC_RESULT_TRAFFIC_RESPONSE_TYPE_ATTR = "resMIMEType";
   String FUNC_RESULT_TRAFFIC_SERVER_RESPONSE_TIME_ATTR = "serverResTime";

   String PAGE_DESCRIPTION_ATTR = "pageDescription";

   String LINKABLE_ID_ATTR = "linkableId";

   /**
    * A second set of screenshot names ("url", "width", "height", "iteration") is declared further
    * down with FUNCTIONAL_TEST_SCREENSHOT_TAG. None of those strings match these four.
    */
   String SCREENSHOT_URL_ATTR = "screenshotURL";
   String SCREENSHOT_WIDTH_ATTR = "screenshotWidth";
   String SCREENSHOT_HEIGHT_ATTR = "screenshotHeight";
   String SCREENSHOT_ITERATION_ATTR = "screenshotIteration";

   String COMPARE_INPUT_ATTR = "compareInput";
   /**
    * FUNCTIONAL_TASK_TYPE_ATTR holds the same "taskType".
    */
   String TASK_TYPE_ATTR = "taskType";

   String SERVICE_NAME_ATTR = "serviceName";

   String FROM_VERSION_NAME_ATTR = "fromVersionName";

   String TO_VERSION_NAME_ATTR = "toVersionName";

   /**
    * Only the category and attack references in this group have "sec" in their strings. "method",
    * "parameter", "evidence" and "confidence" are plain words.
    */
   String SECURITY_CATEGORY_REF_ATTR = "secRef";
   String SECURITY_INSTANCE_URL_ATTR = "instanceURL";
   String SECURITY_METHOD_ATTR = "method";
   String SECURITY_PARAMETER_ATTR = "parameter";
   String SECURITY_ATTACK_REF_ATTR = "secAttackRef";
   /**
    * SECURITY_OTHER_INFO_ATTR and ACCESSIBILITY_OTHER_INFO_ATTR both hold "otherInfo".
    * ACCESSIBILITY_HTML_ATTR matches HTML_ATTR in the flow analysis section.
    */
   String SECURITY_OTHER_INFO_ATTR = "otherInfo";
   String SECURITY_EVIDENCE_ATTR = "evidence";
   String SECURITY_CONFIDENCE_ATTR = "confidence";

   String ACCESSIBILITY_AXE_RULE_REF_ATTR = "axeRef";
   String ACCESSIBILITY_CSS_LOCATOR_ATTR = "cssLocator";
   String ACCESSIBILITY_HTML_ATTR = "html";
   String ACCESSIBILITY_SUMMARY_ATTR = "summary";
   String ACCESSIBILITY_OTHER_INFO_ATTR = "otherInfo";

   // the tags
   String LOCATIONS_TAG = "Locations";
   /**
    * The tag "Loc" and the attribute "loc" differ only in case, which XML treats as different
    * names. "loc" is also the value of METRIC_LOCATION_V2_ATTR, TESTED_RESOURCE_LOC_ATTR and
    * EXEC_CVG_FILE_LOCATION_ATTR.
    */
   String LOCATION_TAG = "Loc";

   // locations section
   String LOCATION_PATH_ATTR = "loc";
   String LOCATION_ABSOLUTE_PATH_ATTR = "fsPath";

   // version info
   String VERSION_INFO_TAG = "StorageInfo";

   /**
    * The two version attributes have distinct strings, "ver" and "ver10x", so one storage info
    * element can hold both side by side.
    */
   String LEGACY_VERSION_ATTR = "ver";
   String VERSION_ATTR = "ver10x";

   String RESULT_STORAGE_ID_ATTR = "resultId";

   String TEST_CONFIG_PSEUDO_URL_ATTR = "pseudoUrl";

   // test environment
   String TEST_CONFIG_NAME_ATTR = "name";
   /**
    * TEST_CONFIG_MACHINE_ATTR and TEST_MACHINE_ATTR are separate constants with the same "machine"
    * value.
    */
   String TEST_CONFIG_MACHINE_ATTR = "machine";
   String TEST_MACHINE_ATTR = "machine";
   String TEST_CONFIG_USER_ATTR = "user";

   // history graph
   String HISTORY_TAG = "History";
   String HISTORY_GRAPH_TAG = "Graph";

   String HISTORY_CATEGORIES_TAG = "Categories";
   String HISTORY_CATEGORY_TAG = "Category";

   String HISTORY_CATEGORY_POS_ATTR = "pos";
   String HISTORY_CATEGORY_AUTHORS_POS_ATTR = "authPos";
   /**
    * "color" here is not interchangeable with METRIC_EXTREME_COLOR, which is "col".
    */
   String HISTORY_CATEGORY_COLOR_ATTR = "color";

   /**
    * "Total" again, the same tag string as TOTAL_TAG in the projects section.
    */
   String HISTORY_TOTAL_TAG = "Total";

   String HISTORY_AUTHORS_TAG = "Authors";

   String X_DATA_TAG = "X";
   String Y_DATA_TAG = "Y";

   String DELTA_TAG = "Delta";

   String HISTORY_AUTHOR_TAG = "Author";
   String HISTORY_AUTHOR_NAME_ATTR = "name";

   String HISTORY_GRAPH_XTITLE = "xTitle";
   String HISTORY_GRAPH_YTITLE = "yTitle";
   String HISTORY_GRAPH_YTITLE2 = "yTitle2";
   String HISTORY_GRAPH_TITLE = "title";

   String HISTORY_GRAPH_CATEGORIES_ATTR = "categories";
   String HISTORY_SECOND_SERIES_AMOUNT_ATTR = "secSer";

   /* top level throwable section */
   String THROWABLE_TOP_V1_TAG = "Throwable";
   /**
    * EXECUTION_THROWABLE_V2_ATTR and THREAD_TAG also hold "Thr", so the name alone does not show
    * which of these constants produced it.
    */
   String THROWABLE_TOP_V2_TAG = "Thr";

   /* throwable's trace section */
   String THROWABLE_V1_TAG = "ThrowablePart";
   /**
    * The nested part tag uses the same long and short scheme as the top-level tag: "ThrowablePart"
    * against "ThrPart".
    */
   String THROWABLE_V2_TAG = "ThrPart";

   String TRACE_TAG = "Trace";

   /**
    * TRACE_CLASS_NAME_V1_ATTR and TRACE_CLASS_NAME_V2_ATTR hold the same two strings as this pair.
    * CLASS_NAME_ATTR has only the short "clName".
    */
   String THROWABLE_CLASS_NAME_V1_ATTR = "class_name";
   String THROWABLE_CLASS_NAME_V2_ATTR = "clName";

   String THROWABLE_DETAIL_MESSAGE_V1_ATTR = "detail_message";
   String THROWABLE_DETAIL_MESSAGE_V2_ATTR = "detMsg";

   String THROWABLE_PRINTED_MESSAGE_V1_ATTR = "printed_message";
   String THROWABLE_PRINTED_MESSAGE_V2_ATTR = "prnMsg";

   String THROWABLE_MESSAGE_ATTR = "msg";

   String THROWABLE_TYPE_ATTR = "type";

   String CLASS_NAME_ATTR = "clName";

   //stack trace
   String TRACE_CLASS_NAME_V1_ATTR = "class_name";
   String TRACE_CLASS_NAME_V2_ATTR = "clName";

   String TRACE_METHOD_NAME_V1_ATTR = "method_name";
   String TRACE_METHOD_NAME_V2_ATTR = "metName";

   String TRACE_FILE_NAME_V1_ATTR = "file_name";
   String TRACE_FILE_NAME_V2_ATTR = "fileName";

   /**
    * The V1 "line" equals LINE_NUMBER_V1_ATTR. The V2 "ln" differs only in case from
    * EXEC_COVERAGE_FILE_LINE_TAG ("Ln").
    */
   String TRACE_LINE_V1_ATTR = "line";
   String TRACE_LINE_V2_ATTR = "ln";

   String TRACE_HASH_ATTR = "fhash";

   /* setup problem section */
   String SETUP_PROBLEMS_TAG = "SetupProblems";

   String SETUP_PROBLEM_TAG = "Problem";

   /**
    * "type" is shared with THROWABLE_TYPE_ATTR, EXEC_ERRORS_TYPE_ATTR, GOAL_TYPE_ATTR,
    * SUPPRESSION_TYPE and TCDETAIL_TYPE_ATTR.
    */
   String SETUP_PROBLEM_TYPE_ATTR = "type";
   String SETUP_PROBLEM_MSG_ATTR = "msg";
   String SETUP_PROBLEM_SEVERITY_ATTR = "sev";
   /**
    * "totErrs" is also CS_TOTAL_ERRORS_NUM_V2_ATTR and FA_TOTAL_ERRORS_NUM_V2_ATTR.
    */
   String SETUP_PROBLEM_TOTAL_ATTR = "totErrs";

   /* Old setup problems */
   @Deprecated
   String SOURCE_CONTROL_PROBLEM_TAG = "SourceControlProblem";
   @Deprecated
   String OUTOFMEMORY_PROBLEM_TAG = "OutOfMemory";
   @Deprecated
   String ANALYSIS_FAILED_PROBLEM_TAG = "AnalysisFailedProblem";
   @Deprecated
   String INCONSISTENT_SCOPE_PROBLEM_TAG = "InconsistentScopeProblem";
   /**
    * The value "Resource" does not echo the constant name, so a build problem tag appears in the
    * XML as "Resource".
    */
   @Deprecated
   String BUILD_PROBLEM_TAG = "Resource";

   /* scope section */
   String SCOPE_SECTION_TAG = "Scope";

   String PROJECT_INFOS_TAG = "ProjectInformations";
   String PROJECT_INFO_TAG = "ProjectInfo";

   String SCOPE_BUILD_PROBLEM_TAG = "ScopeBuildProblem";
   String ERROR_TAG = "Error";
   String ERROR_LIST_TAG = "ErrorList";

   String TESTED_ATTR = "tested";

   String SCOPE_PROJECT_INFO_TAG = "ScopeProjectInfo";

   String FILE_TAG = "File";

   String PATH_ATTR = "path";

   /**
    * These scope counts use the same strings as the coding standards constants CS_TOTAL_LINES_*
    * and CS_TOTAL_FILES_*. EXEC_CVG_TOTAL_LINES_* repeats the line pair too.
    */
   String TOTAL_LINES_V1_ATTR = "total_lines";
   String TOTAL_LINES_V2_ATTR = "totLns";
   /**
    * The accepted-lines and rejected-by attributes have only one spelling each.
    */
   String ACCEPTED_LINES_ATTR = "accLns";
   String REJECTED_BY_ATTR = "rejBy";
   String FILTERED_LINES_V1_ATTR = "filtered_lines";
   String FILTERED_LINES_V2_ATTR = "fltLns";

   String TOTAL_FILES_V1_ATTR = "total_files";
   String TOTAL_FILES_V2_ATTR = "totFiles";

   String FILTERED_FILES_V1_ATTR = "filtered_files";
   String FILTERED_FILES_V2_ATTR = "fltFiles";

   /* metrics section */
   String METRICS_SECTION_TAG = "Metrics";

   String METRIC_INFOS_TAG = "Metric";
   String METRIC_ESTIMATION_INFO_TAG = "Info";

   String METRIC_INVALID_SYMBOL_FOUND = "invSymbols";

   String METRIC_ID_V1_ATTR = "metric_id";
   /**
    * The V2 metric id is the plain "id" shared with ID_ATTR, while V1 is "metric_id".
    */
   String METRIC_ID_V2_ATTR = "id";
   String METRIC_LANG_ID_ATTR = "lang";
   String VISIBLE_DEPTH = "visibleDepth";

   String METRIC_VALUE_ATTR = "val";

   String ESTIMATED_SYMBOL_V1_ATTR = "symbol";
   String ESTIMATED_SYMBOL_V2_ATTR = "sym";

   String METRIC_DISP_NAME_V1_ATTR = "disp_name";
   /**
    * The V2 display name is "name". An XML element can hold only one attribute of a given name, so
    * on a V2 element it cannot coexist with another "name" attribute.
    */
   String METRIC_DISP_NAME_V2_ATTR = "name";
   String METRIC_AGG_TYPE_ATTR = "aggType";

   String METRIC_SHORT_DISP_NAME_V1_ATTR = "short_name";
   String METRIC_SHORT_DISP_NAME_V2_ATTR = "short";

   String METRIC_DISP_VALUE_V1_ATTR = "disp_value";
   String METRIC_DISP_VALUE_V2_ATTR = "dVal";

   String METRIC_POJECT_NAME_V1_ATTR = "proj_name";
   String METRIC_POJECT_NAME_V2_ATTR = "prj";

   String METRIC_LOCATION_V1_ATTR = "location";
   String METRIC_LOCATION_V2_ATTR = "loc";

   String METRIC_PROJECTS_TAG = "Projects";
   String METRIC_PROJECT_TAG = "Project";

   String METRIC_STD_DEV_ATTR = "stddev";
   String METRIC_SUM_ATTR = "sum";
   String METRIC_AVG_ATTR = "avg";
   String METRIC_MAX_ATTR = "max";

   String METRIC_ELEM_ATTR = "elem";

   String METRIC_EXTREME_ATTR = "extr";
   String METRIC_NOI_ATTR = "noi";
   String METRIC_EXTREME_COLOR = "col";

   String METRIC_ESTIMATED_ATTR = "est";

   /**
    * "disp" has no string in common with VISIBLE_DEPTH ("visibleDepth").
    */
   String METRIC_VISIBLE_ATTR = "disp";

   /* code review section */
   String CODE_REVIEW_SECTION_TAG = "CodeReview";

   String CODE_REVIEW_SCANNER_INFOS_TAG = "ScannerReviews";
   String CODE_REVIEW_UNDEFINED_AUTHORS_TAG = "UndefinedAuthors";
   String CODE_REVIEW_UNMATCHED_PATHS_TAG = "UnmatchedPaths";

   String CODE_REVIEW_INFO_TAG = "Review";

   String REVIEWERS_TAG = "Reviewers";
   String MONITORS_TAG = "Monitors";
   String REVIEWER_TAG = "Reviewer";
   String MONITOR_TAG = "Monitor";

   String TASKS_TAG = "Tasks";
   String CREATED_TASKS_TAG = "CreatedTasks";
   String TASK_TAG = "Task";

   String UNDEFINED_AUTHOR_TAG = "UndefinedAuthor";
   String UNMATCHED_PATH_TAG = "UnmatchedPath";

   /**
    * "author" equals AUTHOR_V1_ATTR and GEN_AUTHOR_V1_ATTR, whose V2 form is "auth".
    */
   String REVIEW_AUTHOR_ATTR = "author";
   String REVIEW_DATE_ATTR = "date";
   /**
    * "new" appears in REVIEW_IS_NEW_ATTR, TASK_IS_NEW_ATTR, NEW_VIOLATION and
    * CODEREVIEW_NEW_REVIEWS_ATTR.
    */
   String REVIEW_IS_NEW_ATTR = "new";
   /**
    * This field is declared as Object and filled by a static method call, so unlike the String
    * fields it is not a constant expression. Its value is read from the interface at run time, not
    * copied into callers. It cannot serve as a switch case label or an annotation value, and a
    * caller needing a String must cast or call toString(). Its value, "priority", differs from
    * PRIORITY_ATTR ("prio").
    */
   Object REVIEW_PRIORITY_ATTR = begin$REVIEW_PRIORITY_ATTR();
   /**
    * "active" is shared by TASK_IS_ACTIVE_ATTR and GOAL_ACTIVE_ATTR.
    */
   String PERSON_IS_ACTIVE_ATTR = "active";
   /**
    * This is filled the same way as REVIEW_PRIORITY_ATTR. Its value "category" equals
    * CATEGORY_V1_ATTR and EXEC_ERRORS_CATEGORY_V1_ATTR, so equals() against those constants
    * returns true.
    */
   Object REVIEW_CATEGORY_ATTR = begin$REVIEW_CATEGORY_ATTR();
   String REVIEW_NUM_OF_SOURCES_ATTR = "num";
   String REVIEWER_NAME_ATTR = "name";
   String REVIEWER_STATUS_ATTR = "status";
   String TASK_IS_NEW_ATTR = "new";
   String TASK_IS_ACTIVE_ATTR = "active";
   String TASK_IS_ISSUE_ATTR = "issue";
   String TASK_OWNER_ATTR = "owner";
   String TASK_OWNER_ROLE_ATTR = "role";
   String TASK_LABEL_ATTR = "label";
   String ISSUES_COUNT_ATTR = "issues";

   String CODE_REVIEW_TASK_TAG = "CodeReviewTask";
   String REVIEW_ID_ATTR = "revId";
   String REVIEW_NAME_ATTR = "revName";
   String BASELINE_BUILD_ATTR = "base";
   String TARGET_BUILD_ATTR = "target";

   /**
    * The finding id is plain "id", while REVIEW_ID_ATTR is "revId".
    */
   String REVIEW_FINDING_ID_ATTR = "id";
   String REVIEW_FINDING_AUTHOR_ATTR = "createdBy";
   String REVIEW_FINDING_STATUS_ATTR = "status";

   String ACTIVITIES_TAG = "Actvs";
   String ACTIVITY_TAG = "Actv";

   String ACTIVITY_AUTHOR_ATTR = "aut";
   String ACTIVITY_DATE_ATTR = "date";
   String ACTIVITY_COMMENT_ATTR = "cmnt";

   /* standards section */
   String CODING_STANDARDS_SECTION_TAG = "CodingStandards";

   String STANDARDS_VIOLATIONS_V1_TAG = "StandardsViolations";
   String STANDARDS_VIOLATIONS_V2_TAG = "StdViols";

   String STANDARDS_VIOLATION_V1_TAG = "StandardsViolation";
   String STANDARDS_VIOLATION_V2_TAG = "StdViol";

   String DUPLICATE_VIOLATION_TAG = "DupViol";

   /**
    * These two strings start with a capital letter ("NvType", "NvActs"), unlike the other
    * attributes, and XML matches names only in that exact case.
    */
   String NESTED_NODE_VIOLATION_TYPE_ATTR = "NvType";
   String NESTED_NODE_VIOLATION_ACTIONS_ATTR = "NvActs";

   String METRICS_VIOLATION_TAG = "MetViol";

   String REVIEW_VIOLATION_TAG = "RevViol";
   String AUTHOR_V1_ATTR = "author";
   String AUTHOR_V2_ATTR = "auth";
   String PACKAGE_ATTR = "pkg";
   /**
    * "rev" is also SOURCE_REVISION_ATTR, CODEREVIEW_REVIEWS_ATTR and the THR_REVISION_ATTR value.
    */
   String REVISION_ATTR = "rev";
   String REVISION_TIME_ATTR = "revTime";
   String REVISION_COMMENT_ATTR = "revComm";

   String TASK_ATTR = "task";
   String REQUIREMENT_ATTR = "req";

   String MESSAGE_V1_ATTR = "message";
   String MESSAGE_V2_ATTR = "msg";

   String CONTEXT_ATTR = "ctx";

   String SUPPRESSED_V1_ATTR = "suppressed";
   String SUPPRESSED_V2_ATTR = "supp";

   String RULE_ATTR = "rule";

   /**
    * Joining this prefix with a V1 postfix gives names such as "location-offset" and
    * "location-startline". The V2 postfixes drop the hyphen and start with a capital ("Offs",
    * "Len", "File"), so after a prefix they read as camel case.
    */
   String LOCATION_ATTR_V1_PREFIX = "location";

   String LOCATION_OFFSET_V1_POSTFIX = "-offset";
   String LOCATION_OFFSET_V2_POSTFIX = "Offs";

   String LOCATION_LENGTH_V1_POSTFIX = "-length";
   String LOCATION_LENGTH_V2_POSTFIX = "Len";

   String LOCATION_FILE_V1_POSTFIX = "-file";
   String LOCATION_FILE_V2_POSTFIX = "File";

   String LOCATION_START_LINE_V1_POSTFIX = "-startline";
   /**
    * The start and end line and position postfixes exist only in V1 form.
    */
   String LOCATION_START_POSITION_V1_POSTFIX = "-startpos";
   String LOCATION_END_LINE_V1_POSTFIX = "-endline";
   String LOCATION_END_POSITION_V1_POSTFIX = "-endpos";
   /**
    * "resFile" is a different base from the V1 "location" prefix.
    */
   String RESOURCE_ATTR_V2_PREFIX = "resFile";

   /**
    * TESTED_RESOURCE_LOC_TYPE_ATTR holds the same "locType".
    */
   String RESULT_LOCATION_TYPE_ID_ATTR = "locType";
   String RESULT_LOCATION_OPEN_STRATEGY_ATTR = "opn";

   String SYMBOL_V1_ATTR = "symbol";
   String SYMBOL_V2_ATTR = "sym";

   /**
    * "line" is the same string as TRACE_LINE_V1_ATTR. No V2 constant named LINE_NUMBER is declared
    * beside it.
    */
   String LINE_NUMBER_V1_ATTR = "line";
   String END_LINE_NUMBER_V2_ATTR = "eln";

   String DUE_DATE_ATTR = "due";

   String CLASSIFICATION_ATTR = "risk";
   String PRIORITY_ATTR = "prio";
   String ACTION_ATTR = "act";
   String ACTION_PREDICTION_ATTR = "actPred";
   String ACTION_PREDICTION_PROBABILITY_ATTR = "actProb";
   String ASSIGNEE_PREDICTION_ATTR = "assignPred";
   String ASSIGNEE_PREDICTION_PROBABILITY_ATTR = "assignProb";
   String VULNERABILITY_PROBABILITY_ATTR = "vulProb";

   String NEW_VIOLATION = "new";

   /**
    * The suppression names follow the V1/V2 scheme, for example "suppr_msg" against "suppMsg".
    * SUPPR_LINE_ATTR, SUPPRESSION_REF and SUPPRESSION_TYPE have one spelling each.
    */
   String SUPPRESSION_REF = "refId";
   String SUPPRESSION_V1_TAG = "Suppression";
   String SUPPRESSION_V2_TAG = "Supp";
   String SUPPRESSIONS_V1_TAG = "Suppressions";
   String SUPPRESSIONS_V2_TAG = "Supps";
   String SUPPR_MSG_V1_ATTR = "suppr_msg";
   String SUPPR_MSG_V2_ATTR = "suppMsg";
   String SUPPR_RULE_V1_ATTR = "suppr_rule";
   String SUPPR_RULE_V2_ATTR = "suppRule";
   String SUPPR_LOC_V1_ATTR = "suppr_loc";
   String SUPPR_LOC_V2_ATTR = "suppLoc";
   String SUPPR_COUNT_V1_ATTR = "suppr_count";
   String SUPPR_COUNT_V2_ATTR = "suppCount";
   String SUPPR_REASON_V1_ATTR = "suppr_reason";
   String SUPPR_REASON_V2_ATTR = "suppRsn";
   String SUPPR_LINE_ATTR = "suppLine";
   String SUPPR_AUTHOR_V1_ATTR = "suppr_author";
   String SUPPR_AUTHOR_V2_ATTR = "suppAuth";
   String SUPPRESSION_TYPE = "type";

   String CODING_STANDARDS_PROJECTS_TAG = "Projects";
   String CODING_STANDARDS_PROJECT_TAG = "Project";

   String CS_PROJECT_NAME_ATTR = "name";
   /**
    * The flow analysis FA_ constants reuse "suppr_errors"/"suppErrs" and "total_errors"/"totErrs",
    * so both sections' project counts carry the same attribute names.
    */
   String CS_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
   String CS_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
   String CS_QFIX_ERRORS_NUM_V1_ATTR = "qfix_errors";
   String CS_QFIX_ERRORS_NUM_V2_ATTR = "qfixErrs";
   String CS_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
   String CS_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";

   String CS_TOTAL_FILES_V1_ATTR = "total_files";
   String CS_TOTAL_FILES_V2_ATTR = "totFiles";
   /**
    * The FA_CHECKED_FILES_ pair holds the same "checked_files"/"checkedFiles".
    */
   String CS_CHECKED_FILES_V1_ATTR = "checked_files";
   String CS_CHECKED_FILES_V2_ATTR = "checkedFiles";
   String CS_TOTAL_LINES_V1_ATTR = "total_lines";
   String CS_TOTAL_LINES_V2_ATTR = "totLns";
   String CS_CHECKED_LINES_V1_ATTR = "checked_lines";
   String CS_CHECKED_LINES_V2_ATTR = "checkedLns";

   String BD_CHECKED_FILES_ATTR = "bdCheckedFiles";
   String BD_TOTAL_FILES_ATTR = "bdTotalFiles";

   String RULES_TAG = "Rules";
   String RULES_LIST_TAG = "RulesList";
   String CATEGORIES_LIST_TAG = "CategoriesList";
   String RULE_TAG = "Rule";

   /**
    * "cat" matches CATEGORY_V2_ATTR, EXEC_ERRORS_CATEGORY_V2_ATTR and the THR_CATEGORY_ATTR value.
    */
   String RULE_CAT_ID_ATTR = "cat";
   String RULE_DESC_ATTR = "desc";
   String RULE_ID_ATTR = "id";
   String RULE_ANALYZER_ATTR = "analyzer";
   String RULE_ORIGINAL_ID_ATTR = "origId";
   String RULE_QFIX_ATTR = "qfix";
   String RULE_SEVERITY_ATTR = "sev";

   String RULES_CATEGORY_TAG = "Category";

   /**
    * This holds "name", not "id", so wherever this constant is used the category id sits under the
    * attribute "name".
    */
   String CATEGORY_ID_ATTR = "name";
   String CATEGORY_DESC_ATTR = "desc";
   String CATEGORY_TOTAL_RULES_COUNT_ATTR = "total";

   String SEVERITY_LIST_TAG = "SeverityList";
   String SEVERITY_TAG = "Severity";
   String SEVERITY_ID_ATTR = "id";
   String DISTR_TOTAL_ATTR = "total";
   String DISTR_AUTHORS_TOTAL_ATTR = "authTot";
   String DISTR_AUTHORS_URGENT_ATTR = "authUrg";
   String DISTR_STATS_TAG = "Stats";

   String SUPPRESSED_TASKS_ATTR = "supp";

   String TESTED_RESOURCE_LOC_ATTR = "loc";
   String TESTED_RESOURCE_LOC_TYPE_ATTR = "locType";
   String TESTED_FILES_DETAILS_TAG = "TestedFilesDetails";
   String TESTED_FILES_PROJECT_TAG = "Project";
   String TESTED_FILES_TOTAL_TAG = "Total";
   String TESTED_FILES_RES_TAG = "Res";

   /**
    * TEST_NAME_ATTR ("name") stands apart from TEST_NAME_V1_ATTR and TEST_NAME_V2_ATTR; only those
    * two form a V1/V2 pair.
    */
   String TEST_NAME_ATTR = "name";

   /* execution section */
   String EXECUTION_SECTION_V1_TAG = "Execution";
   String EXECUTION_SECTION_V2_TAG = "Exec";

   String EXECUTION_VIOLATIONS_V1_TAG = "ExecutionViolations";
   String EXECUTION_VIOLATIONS_V2_TAG = "ExecViols";

   String EXECUTION_VIOLATION_V1_TAG = "ExecutionViolation";
   String EXECUTION_VIOLATION_V2_TAG = "ExecViol";

   String UNIT_TEST_VIOLATION_TAG = "UnitViol";
   String TEST_NAME_V1_ATTR = "test_name";
   String TEST_NAME_V2_ATTR = "testName";
   /**
    * TEST_ID_V2_ATTR has no V1 partner.
    */
   String TEST_ID_V2_ATTR = "testId";
   String TEST_PARAMETERS_V1_ATTR = "test_params";
   String TEST_PARAMETERS_V2_ATTR = "testParams";
   String ACTUAL_VALUE_V1_ATTR = "actual_value";
   String ACTUAL_VALUE_V2_ATTR = "actVal";
   String EXPECTED_VALUE_V1_ATTR = "expected_value";
   String EXPECTED_VALUE_V2_ATTR = "expectVal";

   String TESTED_METHOD_ID_V1_ATTR = "tested_method";
   String TESTED_METHOD_ID_V2_ATTR = "testedMet";
   String TESTED_TYPE_ID_V1_ATTR = "tested_type";
   String TESTED_TYPE_ID_V2_ATTR = "testedType";

   String UNIT_TEST_METHOD_ID_V1_ATTR = "unit_test_method";
   String UNIT_TEST_METHOD_ID_V2_ATTR = "unitTestMet";
   String UNIT_TEST_TYPE_ID_V1_ATTR = "unit_test_type";
   String UNIT_TEST_TYPE_ID_V2_ATTR = "unitTestType";
   String VERIFIED_BY_V1_ATTR = "verified_by";
   String VERIFIED_BY_V2_ATTR = "verifBy";
   String CATEGORY_V1_ATTR = "category";
   String CATEGORY_V2_ATTR = "cat";
   String TOOL_ATTR = "tool";
   String ANALYZER_ATTR = "analyzer";
   String COMPARISON_FAILURE_V1_ATTR = "comparison_fail";
   String COMPARISON_FAILURE_V2_ATTR = "comparFail";
   String POSSIBLE_SETUP_PROBLEM_V1_ATTR = "setup_problem";
   String POSSIBLE_SETUP_PROBLEM_V2_ATTR = "setupProblem";
   String IS_WHITE_BOX_V1_ATTR = "is_white_box";
   String IS_WHITE_BOX_V2_ATTR = "whiteBox";
   /**
    * These attribute strings equal the throwable tags: "Throwable" is THROWABLE_TOP_V1_TAG, and
    * "Thr" is THROWABLE_TOP_V2_TAG and THREAD_TAG.
    */
   String EXECUTION_THROWABLE_V1_ATTR = "Throwable";
   String EXECUTION_THROWABLE_V2_ATTR = "Thr";
   String EXECUTION_TEST_CASE_ID_V1_ATTR = "test_case_id";
   String EXECUTION_TEST_CASE_ID_V2_ATTR = "testCaseId";
   String EXECUTION_TEST_CASE_ORIGINATOR_V1_ATTR = "tc_orig";
   String EXECUTION_TEST_CASE_ORIGINATOR_V2_ATTR = "testCaseOrig";
   String EXECUTION_DS_ITERATION = "DSIteration";

   String EXECUTION_SUMMARY_TAG = "Summary";
   /**
    * "Total", "Projects" and "Project" here are the same strings as the projects section tags.
    */
   String EXEC_TOTAL_STATS_TAG = "Total";
   String EXEC_CATEGORY_ERRORS_TAG = "CategoryErrors";
   String EXEC_SUBCATEGORY_ERRORS_TAG = "SubCategoryErrors";
   String EXEC_TYPE_ERRORS_TAG = "TypeErrors";
   String EXEC_PROJECTS_STATS_TAG = "Projects";
   String EXEC_PROJECT_STATS_TAG = "Project";
   String EXEC_PROJECT_ERRORS_TAG = "ProjectErrors";

   String EXEC_ERRORS_CATEGORY_V1_ATTR = "category";
   String EXEC_ERRORS_CATEGORY_V2_ATTR = "cat";
   String EXEC_ERRORS_SUBCATEGORY_ATTR = "subCat";
   String EXEC_ERRORS_TYPE_ATTR = "type";
   String EXEC_ERRORS_COUNT_ATTR = "count";
   String EXEC_AUTHORS_ERRORS_COUNT_ATTR = "authCount";
   String EXEC_AUTHORS_URGENT_ERRORS_COUNT_ATTR = "authUrgCount";
   String EXEC_TYPE_NAME_ATTR = "name";
   String EXEC_PROJECT_NAME_ATTR = "name";

   String EXEC_PROJ_TEST_CASES_COUNT_V1_ATTR = "test_cases";
   String EXEC_PROJ_TEST_CASES_COUNT_V2_ATTR = "testCases";
   String EXEC_PROJ_PASSED_TEST_CASES_ATTR = "pass";
   String EXEC_PROJ_FAILED_TEST_CASES_ATTR = "fail";
   String EXEC_PROJ_ERROR_TEST_CASES_ATTR = "err";
   String EXEC_PROJ_CHANGED_TEST_CASES_ATTR = "changed";

   String EXECUTION_COVERAGE_SECTION_TAG = "Coverage";
   String SYMBOLS_COVERAGE_TAG = "SymCvg";
   String RESOURCES_COVERAGE_TAG = "ResCvg";
   /**
    * FILE_COVERAGE_INFO_TAG is also "CvgInfo". EXEC_COVERAGE_FILE_TAG ("File") equals FILE_TAG in
    * the scope section.
    */
   String EXEC_CVG_INFO_TAG = "CvgInfo";

   String EXEC_CVG_INFO_NAME_ATTR = "name";
   String EXEC_CVG_PRT_V1_ATTR = "cvg_prt";
   String EXEC_CVG_PRT_V2_ATTR = "cvgPrt";
   String EXEC_CVG_COVERED_LINES_V1_ATTR = "covered_lines";
   String EXEC_CVG_COVERED_LINES_V2_ATTR = "covLns";
   String EXEC_CVG_TOTAL_LINES_V1_ATTR = "total_lines";
   String EXEC_CVG_TOTAL_LINES_V2_ATTR = "totLns";

   String EXEC_COVERAGE_FILES_TAG = "Files";
   String EXEC_COVERAGE_FILE_TAG = "File";
   String EXEC_COVERAGE_FILE_LINES_TAG = "Lines";
   /**
    * "Ln" and TRACE_LINE_V2_ATTR ("ln") differ only in case.
    */
   String EXEC_COVERAGE_FILE_LINE_TAG = "Ln";

   String FILE_COVERAGE_INFO_TAG = "CvgInfo";
   String FILE_COVERAGE_INFO_LINES_TAG = "LnNums";
   String FILE_COVERAGE_INFO_VALUES_TAG = "Vals";

   String EXEC_CVG_FILE_LOCATION_ATTR = "loc";
   String EXEC_CVG_FILE_MODEL_ELEMENT_ID = "elemId";

   /* generation section */
   String GENERATION_SECTION_TAG = "Generation";

   String GENERATION_PROJECTS_TAG = "Projects";
   String GENERATION_DATA_TAG = "GenerationInformations";
   String GENERATION_PROJECT_INFO_TAG = "GenerationProjectInfo";

   String GEN_PROJECT_ATTR = "project";
   /**
    * The generation counts pair long underscore V1 names such as
    * "files_skipped_with_current_tests" with camel-case V2 names. Among these attributes, only
    * GEN_PROJECT_ATTR has a single spelling.
    */
   String GEN_FILES_CHECKED_V1_ATTR = "files_checked";
   String GEN_FILES_CHECKED_V2_ATTR = "filesChecked";
   String GEN_FILES_SKIPPED_AS_TESTS_V1_ATTR = "files_skipped_as_tests";
   String GEN_FILES_SKIPPED_AS_TESTS_V2_ATTR = "filesSkippedAsTests";
   String GEN_FILES_SKIPPED_WITH_CURR_TESTS_V1_ATTR = "files_skipped_with_current_tests";
   String GEN_FILES_SKIPPED_WITH_CURR_TESTS_V2_ATTR = "filesSkippedWithCurrentTests";
   String GEN_FILES_SKIPPED_WITH_OLD_TESTS_V1_ATTR = "files_skipped_with_old_tests";
   String GEN_FILES_SKIPPED_WITH_OLD_TESTS_V2_ATTR = "filesSkippedWithOldTests";
   String GEN_FILES_SKIPPED_WITHOUT_TESTS_V1_ATTR = "files_skipped_without_tests";
   String GEN_FILES_SKIPPED_WITHOUT_TESTS_V2_ATTR = "filesSkippedWithoutTests";
   String GEN_TEST_CASES_V1_ATTR = "test_cases";
   String GEN_TEST_CASES_V2_ATTR = "testCases";
   /**
    * The EXEC_PROJ_TEST_CASES_COUNT_ pair also holds "test_cases"/"testCases". "testCls" shortens
    * only the V2 class count.
    */
   String GEN_TEST_CLASSES_V1_ATTR = "test_classes";
   String GEN_TEST_CLASSES_V2_ATTR = "testCls";

   String GENERATION_INFO_TAG = "GenerationInfo";
   String GEN_TEST_CASE_NAME_TAG = "TestCase";

   /**
    * These repeat the TESTED_TYPE_ID_* and UNIT_TEST_TYPE_ID_* strings of the execution section.
    */
   String GEN_TESTED_TYPE_V1_ATTR = "tested_type";
   String GEN_TESTED_TYPE_V2_ATTR = "testedType";
   String GEN_UNIT_TEST_TYPE_V1_ATTR = "unit_test_type";
   String GEN_UNIT_TEST_TYPE_V2_ATTR = "unitTestType";
   String GEN_AUTHOR_V1_ATTR = "author";
   String GEN_AUTHOR_V2_ATTR = "auth";

   /* Flow Analysis section */
   String FLOW_ANALYSIS_SECTION_TAG = "FlowAnalysis";

   String FLOW_ANALYSIS_VIOLATIONS_V1_TAG = "FlowAnalysisViolations";
   String FLOW_ANALYSIS_VIOLATIONS_V2_TAG = "FlowViols";

   String FLOW_ANALYSIS_VIOLATION_V1_TAG = "FlowAnalysisViolation";
   String FLOW_ANALYSIS_VIOLATION_V2_TAG = "FlowViol";
   String FIRST_ELEMENT_SOURCE_RANGE_V1_TAG = "FirstElementSourceRange";
   String FIRST_ELEMENT_SOURCE_RANGE_V2_TAG = "FirstElSrcRng";
   String VIOLATION_DESCR_V1_DUMPS = "ViolationDescriptorsDumps";
   String VIOLATION_DESCR_V2_DUMPS = "DescrDmps";
   String PATH_DUMP_V1_TAG = "PathDump";
   String PATH_DUMP_V2_TAG = "Dmp";
   /**
    * "violId" matches VIOLATION_ID_ATTR near the top, and "violationId" is the long V1 form.
    */
   String VIOLATION_ID_V1_ATTR = "violationId";
   String VIOLATION_ID_V2_ATTR = "violId";
   String HTML_ATTR = "html";
   String FA_TAG_ID = "id";
   String FA_TAG_RULE_ID = "ruleId";
   String FA_TAG_RULE_TVMESSAGE_V1 = "ruleTVMessage";
   String FA_TAG_RULE_TVMESSAGE_V2 = "ruleTVMsg";
   String FA_TAG_RULE_SAFMESSAGE_V1 = "ruleSAFMessage";
   String FA_TAG_RULE_SAFMESSAGE_V2 = "ruleSAFMsg";
   /**
    * The SCSC, RIP and RH message constants are declared as three V1 forms followed by three V2
    * forms, unlike the TV and SAF pairs above. In every case the two forms differ only by
    * "Message" against "Msg".
    */
   String FA_TAG_RULE_SCSCMESSAGE_V1 = "ruleSCSCMessage";
   String FA_TAG_RULE_RIPMESSAGE_V1 = "ruleRIPMessage";
   String FA_TAG_RULE_RHMESSAGE_V1 = "ruleRHMessage";
   String FA_TAG_RULE_SCSCMESSAGE_V2 = "ruleSCSCMsg";
   String FA_TAG_RULE_RIPMESSAGE_V2 = "ruleRIPMsg";
   String FA_TAG_RULE_RHMESSAGE_V2 = "ruleRHMsg";
   /**
    * These two have a single spelling. The second holds "ruleSubCategoryId" although its constant
    * name ends in KEY.
    */
   String FA_TAG_RULE_TITLE = "ruleTitle";
   String FA_TAG_RULE_SUB_CATEGORY_KEY = "ruleSubCategoryId";

   String FLOW_ANALYSIS_PROJECTS_TAG = "Projects";
   String FLOW_ANALYSIS_PROJECT_TAG = "Project";

   String FA_PROJECT_NAME_ATTR = "name";
   String FA_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
   String FA_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
   String FA_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
   String FA_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";
   String FA_CHECKED_FILES_V1_ATTR = "checked_files";
   String FA_CHECKED_FILES_V2_ATTR = "checkedFiles";

   /* goals section */
   String GOALS_TAG = "Goals";
   /**
    * "Goals" is a tag, but GOALS_ATTRIBUTE and GOAL_URGENT_LEVELS_ATTR hold the lowercase "goals",
    * which XML treats as a separate name.
    */
   String GOAL_TAG = "Goal";
   String GOAL_ID_ATTR = "id";
   String GOAL_HASHCODE_ATTR = "hash";
   /**
    * TASKS_ATTRIBUTE also holds "tsks".
    */
   String GOAL_TASKS_ATTR = "tsks";
   String GOAL_ACTIVE_ATTR = "active";
   String GOAL_NAME_ATTR = "name";
   String GOAL_DATE_ATTR = "date";
   String GOAL_HAPPY_ATTR = "happy";
   String GOAL_ONLY_HAPPY_V1_ATTR = "only_happy";
   String GOAL_ONLY_HAPPY_V2_ATTR = "onlyHappy";
   String GOAL_TYPE_ATTR = "type";
   String GOAL_MODE_ATTR = "mode";

   /**
    * The V1 string contains a dot, which XML allows inside a name. The V2 form is the short
    * "extAttr".
    */
   String STANDARDS_EXTRA_ATTRIBUTES_V1 = "CodingStandards.ExtraAttributes";
   String STANDARDS_EXTRA_ATTRIBUTES_V2 = "extAttr";

   /**
    * This postfix has no hyphen, so after the V1 "location" prefix it gives "locationhash", not
    * "location-hash".
    */
   String LOCATION_HASH_POSTFIX = "hash";
   String RANGE_HASH_ATTR = "sourceRngHash";

   String PROVED_BY_VIOLATIONS = "ProvedByViols";

   String FUNCTIONAL_TESTS_SECTION_TAG = "FunctionalTests";
   String FUNCTIONAL_VIOLATIONS_TAG = "FuncViols";
   String FUNCTIONAL_VIOLATION_TAG = "FuncViol";
   String FUNCTIONAL_SUB_CATEGORY_ATTR = "functionalSubCategoryKey";
   String FUNCTIONAL_TASK_TYPE_ATTR = "taskType";

   String FUNCTIONAL_RESULTS_DETAILS_TAG = "FunctionalResultsDetails";
   String FUNCTIONAL_TEST_RESULT_TAG = "DetailedTestResult";

   String FUNCTIONAL_TESTS_ITERATION_TAG = "Iteration";
   String FUNCTIONAL_ITERATION_ID_ATTR = "id";
   String FUNCTIONAL_ITERATION_REQUEST_ATTR = "request";
   String FUNCTIONAL_ITERATION_RESPONSE_ATTR = "response";
   String FUNCTIONAL_ITERATION_EXECTIME_ATTR = "execTime";

   String FUNCTIONAL_TEST_SCREENSHOT_TAG = "Screenshot";
   String FUNCTIONAL_TEST_SCREENSHOT_URL_ATTR = "url";
   String FUNCTIONAL_TEST_SCREENSHOT_WIDTH_ATTR = "width";
   String FUNCTIONAL_TEST_SCREENSHOT_HEIGHT_ATTR = "height";
   String FUNCTIONAL_TEST_SCREENSHOT_ITERATION_ATTR = "iteration";

   /**
    * "testCaseId" once more, matching LEGACY_TEST_CASE_ID_ATTR and EXECUTION_TEST_CASE_ID_V2_ATTR.
    */
   String FUNCTIONAL_TEST_ID_ATTR = "testCaseId";

   String FUNCTIONAL_CHANGE_ADVISOR_SECTION_TAG = "ChangeAdvisor";
   String FUNCTIONAL_CHANGE_IMPACTS_TAG = "ChangeImpacts";
   String FUNCTIONAL_CHANGE_IMPACT_TAG = "ChangeImpact";

   String TCDETAIL_TAG = "TestCaseDetail";
   String TCDETAIL_DSTC_TAG = "DsTestCase";
   String TCDETAIL_TXT_ATTR = "txt";
   String TCDETAIL_SEV_ATTR = "sev";
   String TCDETAIL_TYPE_ATTR = "type";
   String TCDETAIL_TYPE_STATIC = "static";
   String TCDETAIL_TYPE_DYNAMIC = "dynamic";

   String STATISTICS_SECTION_TAG = "Statistics";

   /* InsureAnalysis section */
   String INSURE_SECTION_TAG = "InsureAnalysis";

   String INSURE_VIOLATIONS_TAG = "InsureViols";

   String INSURE_VIOLATION_TAG = "InsureViol";

   String INSURE_CATEGORY_ID_ATTR = "insureCatId";

   String INSURE_ERROR_TYPE_ID_ATTR = "errTypeId";
   String INSURE_LEAK_BYTES_ATTR = "lBytes";
   String INSURE_LEAK_CHUNKS_ATTR = "lChunks";
   String INSURE_ERROR_TYPE_NAME_ATTR = "errTypeName";
   String INSURE_PID_ATTR = "pid";

   String INSURE_APP_MONITORING = "iaAppMonitoring";

   /**
    * These use the suffix ATTRIBUTE instead of ATTR, which makes no difference to how they are
    * used.
    */
   String TASKS_ATTRIBUTE = "tsks";
   String SUBCATEGORIES_ATTRIBUTE = "subCtgrs";
   String GOALS_ATTRIBUTE = "goals";

   /**
    * "fail" and "err" equal EXEC_PROJ_FAILED_TEST_CASES_ATTR and EXEC_PROJ_ERROR_TEST_CASES_ATTR,
    * and "pass" below equals EXEC_PROJ_PASSED_TEST_CASES_ATTR.
    */
   String FAIL_ATTRIBUTE = "fail";
   String ERROR_ATTRIBUTE = "err";
   String ERROR_TYPE_ENABLED_ATTRIBUTE = "isErrType";

   String PASS_ATTRIBUTE = "pass";

   String START_TIME_ATTRIBUTE = "startTime";

   String HISTORY_DATA_TAG = "HistoryData";

   String AUTHOR_TASKS_ATTRIBUTE = "authTsks";
   String AUTHORS_ATTRIBUTE = "authors";
   String TOTAL_TASKS_ATTRIBUTE = "totTsks";
   /**
    * "cvdLn" and "totLn" are not the coverage names "covLns" and "totLns". The missing final
    * letter makes them separate attributes.
    */
   String COVERED_LINES_ATTRIBUTE = "cvdLn";
   String TOTAL_LINES_ATTRIBUTE = "totLn";
   String TOTALS_ATTRIBUTE = "tots";

   String NUMS_ATTRIBUTE = "nums";
   String IDS_ATTRIBUTE = "ids";

   String INSURE_ERROR_FULL_TYPE = "ftype";
   String INSURE_RULE_DESC_NAME_ATTR = "rdesc";
   String INSURE_QUICKFIX_DATA = "iqfd";

   String MERGEPOINT_ID_CODEREVIEW_DETAILS = "codeReviewDetails";

   String ASSOCIATION_URLS_TAG = "AssocUrls";
   String ASSOCIATION_URL_TAG = "Url";

   String URL_ID_ATTR = "id";
   /**
    * "url" equals FUNCTIONAL_TEST_SCREENSHOT_URL_ATTR, and URL_ID_ATTR is "id".
    */
   String URL_ATTR = "url";

   // thread elements
   Object THR_CATEGORY_ATTR = begin$THR_CATEGORY_ATTR();
   /**
    * This field and its THR_ neighbours are Object-typed like REVIEW_PRIORITY_ATTR. The first read
    * of any such field initializes the interface, which runs all twelve begin$ initializers in
    * declaration order. Reading a String constant such as ID_ATTR does not trigger that, because
    * its value is already compiled into the caller.
    */
   Object THR_REVISION_ATTR = begin$THR_REVISION_ATTR();
   Object THR_PATH_ATTR = begin$THR_PATH_ATTR();
   Object THR_ID_ATTR = begin$THR_ID_ATTR();
   Object THR_SEVERITY_ATTR = begin$THR_SEVERITY_ATTR();
   Object THR_ROLE_ATTR = begin$THR_ROLE_ATTR();
   Object THR_STATUS_ATTR = begin$THR_STATUS_ATTR();
   Object THR_USER_ATTR = begin$THR_USER_ATTR();
   Object THR_TIME_ATTR = begin$THR_TIME_ATTR();
   Object THR_DATE_ATTR = begin$THR_DATE_ATTR();

   /**
    * THREAD_TAG repeats the "Thr" of THROWABLE_TOP_V2_TAG.
    */
   String THREAD_ELEMENT_TAG = "ThrEl";
   String THREAD_TAG = "Thr";
   String THREAD_ELEMENT_COMMENT_TAG = "Comment";

   String SOURCE_REVISION_ATTR = "rev";

   //code review
   String CODEREVIEW_DETAILS_TAG = "CodeReviewDetails";
   /**
    * "Res" equals TESTED_FILES_RES_TAG, "issues" equals ISSUES_COUNT_ATTR, and "path" matches
    * PATH_ATTR and the THR_PATH_ATTR value.
    */
   String CODEREVIEW_PROJECT_TAG = "Project";
   String CODEREVIEW_RESOURCE_TAG = "Res";
   String CODEREVIEW_ISSUES_ATTR = "issues";
   String CODEREVIEW_REVIEWS_ATTR = "rev";
   String CODEREVIEW_NEW_REVIEWS_ATTR = "new";
   String CODEREVIEW_PATH_ATTR = "path";
   String CODEREVIEW_TOTAL_TAG = "Total";

   /* the attribute used to reference locations */
   String LOC_REF_ATTR = "locRef";

   /**
    * This name differs from LOC_REF_ATTR, so "locRef" and "causeLocRef" can both appear on one
    * element.
    */
   String CAUSE_LOC_REF_ATTR = "causeLocRef";

   String REPORT_TAGS_ELEMENT = "Tags";
   String REPORT_TAG_ELEMENT = "Tag";

   /* Initializers of the Object-typed attribute values */

   static Object begin$REVIEW_PRIORITY_ATTR() {
      // Interface methods without a private modifier are implicitly public, so code outside the
      // interface can also call this initializer. Each call returns the interned literal, the same
      // object the field holds. The body reads no field; a begin$ method that read an Object field
      // declared later would see null during initialization.
      return "priority";
   }

   /**
    * String literals are interned, so the field this fills is the very object behind
    * CATEGORY_V1_ATTR, and even == against that constant holds.
    */
   static Object begin$REVIEW_CATEGORY_ATTR() {
      return "category";
   }

   /**
    * "cat", as in CATEGORY_V2_ATTR and RULE_CAT_ID_ATTR.
    */
   static Object begin$THR_CATEGORY_ATTR() {
      return "cat";
   }

   /**
    * "rev", the string of REVISION_ATTR and SOURCE_REVISION_ATTR.
    */
   static Object begin$THR_REVISION_ATTR() {
      return "rev";
   }

   /**
    * "path", equal to PATH_ATTR and CODEREVIEW_PATH_ATTR.
    */
   static Object begin$THR_PATH_ATTR() {
      return "path";
   }

   /**
    * "id", matching ID_ATTR.
    */
   static Object begin$THR_ID_ATTR() {
      return "id";
   }

   /**
    * "sev", matching SEVERITY_ATTR.
    */
   static Object begin$THR_SEVERITY_ATTR() {
      return "sev";
   }

   /**
    * "role", matching TASK_OWNER_ROLE_ATTR.
    */
   static Object begin$THR_ROLE_ATTR() {
      return "role";
   }

   /**
    * "status", matching REVIEWER_STATUS_ATTR and REVIEW_FINDING_STATUS_ATTR.
    */
   static Object begin$THR_STATUS_ATTR() {
      return "status";
   }

   /**
    * "user", matching TEST_CONFIG_USER_ATTR.
    */
   static Object begin$THR_USER_ATTR() {
      return "user";
   }

   /**
    * "time", matching TIME_ATTR and RESULTS_SESSION_TIME_ATTR.
    */
   static Object begin$THR_TIME_ATTR() {
      return "time";
   }

   /**
    * "date", matching REVIEW_DATE_ATTR, ACTIVITY_DATE_ATTR and GOAL_DATE_ATTR.
    */
   static Object begin$THR_DATE_ATTR() {
      return "date";
   }

}
