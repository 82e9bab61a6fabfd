/*
 * Holds the element and attribute names for writing and reading result-report XML, as constants of
 * an interface. Any class that implements or references it therefore uses one spelling for each
 * name. Most names come in pairs: a V1 form with long or underscored spellings ("tool_name") and a
 * V2 form with short camel-case spellings ("toolName"). Many constants are aliases defined from
 * others, and many distinct constants hold the same string. Twelve attribute names are typed
 * Object and get their values from static methods at the end of the interface rather than from
 * literals.
 */
package com.ellelia.xtest.reports.xml;

/**
 * Reports XML tags and attributes.
 */
public interface IReportsXmlTags {
  /**
   * Every field here is implicitly public, static and final. A String field with a literal or
   * constant-expression initializer is a compile-time constant, and the compiler copies its value
   * into each class that uses it. A changed value therefore reaches those classes only after they
   * are recompiled.
   */
  String LABEL_ATTR = "label";
  String DESC_ATTR = "desc";
  /**
   * Several later constants are defined as this one, such as METRIC_DISP_NAME_V2_ATTR,
   * CS_PROJECT_NAME_ATTR, TEST_NAME_ATTR and TAG_ATTR, so a new value here renames all of them.
   * HISTORY_AUTHOR_NAME_ATTR and APICOVERAGE_NAME_ATTR repeat the literal "name" and would not
   * change with it.
   */
  String NAME_ATTR = "name";
  /**
   * METRIC_ID_V2_ATTR, GOAL_ID_ATTR, FUNCTIONAL_ITERATION_ID_ATTR, URL_ID_ATTR and ASSOC_ID_ATTR
   * alias this field. SESSION_GUID, RULE_ID_ATTR, TEST_ID_ATTR, SEVERITY_ID_ATTR,
   * MERGEPOINT_ID_ATTR, FA_TAG_ID, APICOVERAGE_ID_ATTR and the method behind THR_ID_ATTR repeat
   * "id" on their own. Changing this value splits the two groups apart.
   */
  String ID_ATTR = "id";
  /**
   * LOCATION_PATH_ATTR, METRIC_LOCATION_V2_ATTR and LOCATION_ATTR_V2_PREFIX are defined as this
   * constant and follow it. TESTED_RESOURCE_LOC_ATTR and EXEC_CVG_FILE_LOCATION_ATTR spell "loc"
   * themselves.
   */
  String LOC_ATTR = "loc";
  /**
   * CATEGORY_V2_ATTR aliases this. RULE_CAT_ID_ATTR and the method behind THR_CATEGORY_ATTR return
   * the same "cat" independently, while CATEGORY_V1_ATTR uses the longer "category".
   */
  String CATEGORY_ATTR = "cat";
  String SHORT_ATTR = "short";
  
  /**
   * METRIC_PROJECTS_TAG, CODING_STANDARDS_PROJECTS_TAG, GENERATION_PROJECTS_TAG and
   * FLOW_ANALYSIS_PROJECTS_TAG also hold "Projects", and several *_PROJECT_TAG constants hold
   * "Project". Because the strings are equal, comparing an element name alone cannot tell which of
   * these constants produced it.
   */
  String PROJECTS_TAG = "Projects";
  String PROJECT_TAG = "Project";
  
  /**
   * HISTORY_TOTAL_TAG, TESTED_FILES_TOTAL_TAG, EXECUTED_TESTS_TOTAL_TAG and CODEREVIEW_TOTAL_TAG
   * repeat "Total". TOTAL_ATTR and TEST_TOTAL hold the lowercase "total", so tag and attribute
   * differ only by case, and XML names are case-sensitive.
   */
  String TOTAL_TAG = "Total";
  String TOTAL_ATTR = "total";
  String AUTH_TOTAL_ATTR = "authTot";
  String AUTH_URGENT_ATTR = "authUrg";
  /**
   * SUPPRESSED_V2_ATTR is defined as this constant. SUPPRESSED_TASKS_ATTR repeats "supp" as a
   * separate literal and keeps its value if this one changes.
   */
  String SUPPRESSED_ATTR = "supp";
  String SUPP_REF_ATTR = "suppRef";
  String SUPP_REF_ID_ATTR = "refId";
  String CAUSE_LOC_REF_ATTR = "causeLocRef";
  
  String CATEGORIES_TAG = "Categories";
  String CATEGORY_GROUP_TAG = "CategoryGroup";
  String CATEGORY_TAG = "Category";
  
  String CATEGORY_GROUP_STATS_TAG = "CategoryGroupStats";
  
  String RESULTS_SESSION_ROOT_TAG = "ResultsSession";
  /**
   * TIME_ATTR, TEST_EXEC_TIME_ATTR and the method behind THR_TIME_ATTR also produce "time", so
   * these constants are interchangeable by value.
   */
  String RESULTS_SESSION_TIME_ATTR = "time";
  /**
   * The value equals ID_ATTR ("id") even though the constant is not defined from it.
   */
  String SESSION_GUID = "id";
  String BUILD_ID_ATTR = "buildId";
  String EXECUTION_ENV_ATTR = "execEnv";
  String USER_ATTR = "user";
  String SCONTROL_BRANCH_ATTR = "scBranch";
  String PROJECT_MODULE_ATTR = "prjModule";
  String PARTIAL_REPORT_ATTR = "partial";
  String SESSION_TAG_ATTR = "tag";
  String SESSION_HAS_VIOLS_ATTR = "hasViols";
  String SESSION_CLIMODE_ATTR = "climode";
  
  /**
   * Starts the first V1/V2 pair. V1 uses underscored words ("tool_name", "tool_version") and V2
   * uses camel case ("toolName", "toolVer"). The two spellings never match, so a V1 name read
   * against a V2 constant finds nothing.
   */
  String TOOL_NAME_V1_ATTR = "tool_name";
  String TOOL_NAME_V2_ATTR = "toolName";
  String TOOL_DISP_NAME_ATTR = "toolDispName";
  String TOOL_ID_ATTR = "toolId";
  String TOOL_VERSION_V1_ATTR = "tool_version";
  String TOOL_VERSION_V2_ATTR = "toolVer";
  
  String OWNER_ID_ATTR = "ownerId";
  String TIME_ATTR = "time";
  String RESULT_INFO_TAG = "ResultInfo";
  /**
   * RESULT_STORAGE_ID_ATTR in the versions group also holds "resultId". It is defined as a
   * separate literal, not as an alias.
   */
  String RESULT_ID_ATTR = "resultId";
  String VIOLATION_KEYS_ATTR = "violKeys";
  String LIST_POSTFIX = "List";
  /**
   * Built from two constants, so it is still a compile-time constant with the value "ResultInfo" +
   * "List" = "ResultInfoList". Changing either part changes this tag.
   */
  String RESULT_INFO_LIST_TAG = RESULT_INFO_TAG + LIST_POSTFIX;
  /**
   * The two prefixes double as the property value attribute names through PROPERTY_VALUE_V1_ATTR
   * and PROPERTY_VALUE_V2_ATTR. METRIC_VALUE_ATTR repeats "val" without aliasing VALUE_V2_PREFIX.
   */
  String VALUE_V1_PREFIX = "value";
  String VALUE_V2_PREFIX = "val";
  
  String LANGUAGE_ATTR = "lang";
  /**
   * GOAL_HASHCODE_ATTR repeats "hash", and LOCATION_HASH_POSTFIX holds the same string.
   */
  String RESOURCE_HASH_ATTR = "hash";
  String OUTDATED_ATTR = "outdated";
  String TEST_CONFIG_ATTR = "config";
  String URGENT_ATTR = "urgent";
  /**
   * RULE_SEVERITY_ATTR, TESTCASE_DETAIL_SEVERITY_ATTR and TCDETAIL_SEV_ATTR are defined from this
   * constant. The method behind THR_SEVERITY_ATTR returns "sev" on its own.
   */
  String SEVERITY_ATTR = "sev";
  String SOURCE_RANGE_V1_ATTR = "sourceRange";
  String SOURCE_RANGE_V2_ATTR = "srcRng";
  /**
   * Holds the same "desc" as DESC_ATTR and RULE_DESC_ATTR without referring to either.
   */
  String SOURCELESS_ELEM_DESC = "desc";
  
  /**
   * The V1 tag spells out "ViolationElementDesc", while the V2 tag shortens it to "ElDesc". The
   * next pairs and the Properties/Property pairs follow the same long-to-short pattern.
   */
  String VIOLATION_ELEMENT_DESC_V1_TAG = "ViolationElementDesc";
  String VIOLATION_ELEMENT_DESC_V2_TAG = "ElDesc";
  String VIOLATION_ELEMENT_TYPE_V1_TAG = "ViolationElementType";
  String VIOLATION_ELEMENT_TYPE_V2_TAG = "ElType";
  String VIOLATION_ELEMENT_THROWN_TYPES = "thrownTypes";
  String VIOLATION_ELEMENT_THROWING_METHOD = "throwingMethod";
  String PROPERTIES_V1_TAG = "Properties";
  String PROPERTIES_V2_TAG = "Props";
  String PROPERTY_V1_TAG = "Property";
  String PROPERTY_V2_TAG = "Prop";
  String PROPERTY_KEY_ATTR = "key";
  /**
   * Aliases that tie property values to the shared prefixes. For example, PROPERTY_VALUE_V2_ATTR
   * resolves to "val".
   */
  String PROPERTY_VALUE_V1_ATTR = VALUE_V1_PREFIX;
  String PROPERTY_VALUE_V2_ATTR = VALUE_V2_PREFIX;

  String TEST_CASE_ID_ATTR = "testCaseId";
  
  String TOOL_SOURCE_ATTR = "toolSource";
  
  String VIOLATION_DETAILS_ATTR = "violationDetails";
  
  String VIOLATION_FATAL_ATTR = "fatal";
  
  /**
   * These long traffic names sit alongside the shorter FUNC_RESULT_TRAFFIC_* names further down
   * ("requestTrafficHeaders" against "reqHeaders"). They are separate strings, not V1/V2 aliases
   * of each other.
   */
  String REQUEST_TRAFFIC_HEADERS_ATTR = "requestTrafficHeaders";
  String REQUEST_TRAFFIC_BODY_ATTR = "requestTrafficBody";
  String REQUEST_TRAFFIC_TIME_ATTR = "requestTrafficTime";
  String REQUEST_TRAFFIC_MIME_TYPE_ATTR = "requestTrafficMIMEType";
  String RESPONSE_TRAFFIC_HEADERS_ATTR = "responseTrafficHeaders";
  String RESPONSE_TRAFFIC_BODY_ATTR = "responseTrafficBody";
  String RESPONSE_TRAFFIC_TIME_ATTR = "responseTrafficTime";
  String RESPONSE_TRAFFIC_MIME_TYPE_ATTR = "responseTrafficMIMEType";
  
  String PAGE_DESCRIPTION_ATTR = "pageDescription";
  String LINKABLE_ID_ATTR = "linkableId";
  
  String SCREENSHOT_URL_ATTR = "screenshotURL";
  String SCREENSHOT_WIDTH_ATTR = "screenshotWidth";
  String SCREENSHOT_HEIGHT_ATTR = "screenshotHeight";
  String SCREENSHOT_ITERATION_ATTR = "screenshotIteration";
  
  String COMPARE_INPUT_ATTR = "compareInput";
  
  String TASK_TYPE_ATTR = "taskType";
  String SERVICE_NAME_ATTR = "serviceName";
  String FROM_VERSION_NAME_ATTR = "fromVersionName";
  String TO_VERSION_NAME_ATTR = "toVersionName";
  
  /**
   * Resolves to LOC_ATTR's "loc". LOCATION_ABSOLUTE_PATH_ATTR uses the distinct "fsPath", so both
   * paths can be written on one element.
   */
  String LOCATION_PATH_ATTR = LOC_ATTR;
  String LOCATION_ABSOLUTE_PATH_ATTR = "fsPath";
  
  // Result versions
  String VERSIONS_TAG = "VersionInfos";
  String VERSION_INFO_TAG = "StorageInfo";
  /**
   * The legacy and current version attributes have different names ("ver" and "ver10x"), so one
   * element can carry both without an attribute-name clash.
   */
  String LEGACY_VERSION_ATTR = "ver";
  String VERSION_ATTR = "ver10x";
  String RESULT_STORAGE_ID_ATTR = "resultId";
  String TEST_MACHINE_ATTR = "machine";

  // History data
  String HISTORY_TAG = "History";
  String HISTORY_GRAPH_TAG = "Graph";
  /**
   * Same strings as CATEGORIES_TAG and CATEGORY_TAG at the top. The history constants are separate
   * literals, so changing one group leaves the other untouched.
   */
  String HISTORY_CATEGORIES_TAG = "Categories";
  String HISTORY_CATEGORY_TAG = "Category";
  String HISTORY_CATEGORY_POS_ATTR = "pos";
  String HISTORY_CATEGORY_AUTHORS_POS_ATTR = "authPos";
  String HISTORY_CATEGORY_COLOR_ATTR = "color";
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

  // Throwable data
  String THROWABLE_TOP_V1_TAG = "Throwable";
  /**
   * The V2 throwable tag "Thr" is the same string as THREAD_TAG further down.
   */
  String THROWABLE_TOP_V2_TAG = "Thr";
  String THROWABLE_V1_TAG = "ThrowablePart";
  String THROWABLE_V2_TAG = "ThrPart";
  String THROWABLE_CLASS_NAME_V1_ATTR = "class_name";
  String THROWABLE_CLASS_NAME_V2_ATTR = "clName";
  String THROWABLE_DETAIL_MESSAGE_V1_ATTR = "detail_message";
  String THROWABLE_DETAIL_MESSAGE_V2_ATTR = "detMsg";
  String THROWABLE_PRINTED_MESSAGE_V1_ATTR = "printed_message";
  String THROWABLE_PRINTED_MESSAGE_V2_ATTR = "prnMsg";

  String TRACE_TAG = "Trace";
  /**
   * Holds "clName", the same value as THROWABLE_CLASS_NAME_V2_ATTR, and TRACE_CLASS_NAME_V2_ATTR
   * is defined from it. TRACE_CLASS_NAME_V1_ATTR aliases the throwable V1 "class_name". Trace and
   * throwable parts therefore use the same class-name attribute in both generations.
   */
  String CLASS_NAME_ATTR = "clName";
  String TRACE_CLASS_NAME_V1_ATTR = THROWABLE_CLASS_NAME_V1_ATTR;
  String TRACE_CLASS_NAME_V2_ATTR = CLASS_NAME_ATTR;
  String TRACE_METHOD_NAME_V1_ATTR = "method_name";
  String TRACE_METHOD_NAME_V2_ATTR = "metName";
  String TRACE_FILE_NAME_V1_ATTR = "file_name";
  String TRACE_FILE_NAME_V2_ATTR = "fileName";
  /**
   * The trace line pair "line"/"ln" matches LINE_NUMBER_V1_ATTR and LINE_NUMBER_V2_ATTR by value.
   * TRACE_HASH_ATTR uses "fhash", not the plain "hash" of RESOURCE_HASH_ATTR.
   */
  String TRACE_LINE_V1_ATTR = "line";
  String TRACE_LINE_V2_ATTR = "ln";
  String TRACE_HASH_ATTR = "fhash";

  /***
   * General Setup Problem
   */
  String SETUP_PROBLEMS_TAG = "SetupProblems";
  String SETUP_PROBLEM_TAG = "Problem";
  String SETUP_PROBLEM_TYPE_ATTR = "type";
  String SETUP_PROBLEM_MSG_ATTR = "msg";


  @Deprecated
  String SOURCE_CONTROL_PROBLEM_TAG = "SourceControlProblem";

  @Deprecated
  String OUTOFMEMORY_PROBLEM_TAG = "OutOfMemory";

  @Deprecated
  String ANALYSIS_FAILED_PROBLEM_TAG = "AnalysisFailedProblem";

  @Deprecated
  String INCONSISTENT_SCOPE_PROBLEM_TAG = "InconsistentScopeProblem";

  @Deprecated
  String BUILD_PROBLEM_TAG = "Resource";

  /***
   * 'Scope' section
   * Results section containing information about scanned files, scanned lines and errors during discovering scanned files
   */
  String SCOPE_SECTION_TAG = "Scope";
  String PROJECT_INFOS_TAG = "ProjectInformations";
  String PROJECT_INFO_TAG = "ProjectInfo";
  String SCOPE_BUILD_PROBLEM_TAG = "ScopeBuildProblem";
  String ERROR_TAG = "Error";
  String TESTED_ATTR = "tested";
  String SCOPE_PROJECT_INFO_TAG = "ScopeProjectInfo";
  String FILE_TAG = "File";
  String PATH_ATTR = "path";
  String PROJECT_ATTR = "project";
  String PROJECT_ID_ATTR = "projId";
  /**
   * The V1/V2 line and file totals here ("total_lines"/"totLns", "total_files"/"totFiles") are
   * repeated as separate literals by the CS_* summary and EXEC_CVG_* coverage attributes.
   */
  String TOTAL_LINES_V1_ATTR = "total_lines";
  String TOTAL_LINES_V2_ATTR = "totLns";
  String ACCEPTED_LINES_ATTR = "accLns";
  String REJECTED_BY_ATTR = "rejBy";
  String FILTERED_LINES_V1_ATTR = "filtered_lines";
  String FILTERED_LINES_V2_ATTR = "fltLns";
  String TOTAL_FILES_V1_ATTR = "total_files";
  String TOTAL_FILES_V2_ATTR = "totFiles";
  String FILTERED_FILES_V1_ATTR = "filtered_files";
  String FILTERED_FILES_V2_ATTR = "fltFiles";

  /***
   * Retrieve Metrics section tags
   **/
  String METRICS_SECTION_TAG = "Metrics";
  String METRIC_INFOS_TAG = "Metric";
  String METRIC_ESTIMATION_INFO_TAG = "Info";
  String METRIC_INVALID_SYMBOL_FOUND = "invSymbols";
  String METRIC_ID_V1_ATTR = "metric_id";
  /**
   * The V2 metric names reuse the shared base constants: ID_ATTR, and further on NAME_ATTR,
   * SHORT_ATTR and LOC_ATTR. The V1 names are their own underscored literals.
   */
  String METRIC_ID_V2_ATTR = ID_ATTR;
  /**
   * Holds "lang", the same value as LANGUAGE_ATTR, without being defined from it.
   */
  String METRIC_LANG_ID_ATTR = "lang";
  String VISIBLE_DEPTH = "visibleDepth";
  String METRIC_VALUE_ATTR = "val";
  String ESTIMATED_SYMBOL_V1_ATTR = "symbol";
  String ESTIMATED_SYMBOL_V2_ATTR = "sym";
  String METRIC_DISP_NAME_V1_ATTR = "disp_name";
  String METRIC_DISP_NAME_V2_ATTR = NAME_ATTR;
  String METRIC_AGG_TYPE_ATTR = "aggType";
  String METRIC_SHORT_DISP_NAME_V1_ATTR = "short_name";
  String METRIC_SHORT_DISP_NAME_V2_ATTR = SHORT_ATTR;
  String METRIC_DISP_VALUE_V1_ATTR = "disp_value";
  String METRIC_DISP_VALUE_V2_ATTR = "dVal";
  String METRIC_POJECT_NAME_V1_ATTR = "proj_name";
  String METRIC_POJECT_NAME_V2_ATTR = "prj";
  String METRIC_LOCATION_V1_ATTR = "location";
  String METRIC_LOCATION_V2_ATTR = LOC_ATTR;
  String METRIC_PROJECTS_TAG = "Projects";
  String METRIC_PROJECT_TAG = "Project";
  String METRIC_STD_DEV_ATTR = "stddev";
  String METRIC_SUM_ATTR = "sum";
  String METRIC_AVG_ATTR = "avg";
  String METRIC_MAX_ATTR = "max";
  String METRIC_MIN_ATTR = "min";
  String METRIC_ELEM_ATTR = "elem";
  String METRIC_EXTREME_ATTR = "extr";
  String METRIC_NOI_ATTR = "noi";
  String METRIC_EXTREME_COLOR = "col";
  String METRIC_ESTIMATED_ATTR = "est";
  String METRIC_VISIBLE_ATTR = "disp";

  /***
   * 'Review' section tags
   */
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
  String REVIEW_AUTHOR_ATTR = "author";
  String REVIEW_DATE_ATTR = "date";
  String REVIEW_IS_NEW_ATTR = "new";
  /**
   * Typed Object and initialized by a method call, so this is not a compile-time constant. It
   * cannot be a switch case label or an annotation value, must be cast to String where a String is
   * needed, and must be compared with equals. Reading it initializes the interface, which runs
   * every such method-based initializer in textual order.
   */
  Object REVIEW_PRIORITY_ATTR = begin$REVIEW_PRIORITY_ATTR();
  String PERSON_IS_ACTIVE_ATTR = "active";
  /**
   * Resolves to "category", the same string as CATEGORY_V1_ATTR, so code comparing by value cannot
   * tell them apart.
   */
  Object REVIEW_CATEGORY_ATTR = begin$REVIEW_CATEGORY_ATTR();
  String REVIEW_NUM_OF_SOURCES_ATTR = "num";
  String REVIEWER_NAME_ATTR = NAME_ATTR;
  String REVIEWER_STATUS_ATTR = "status";
  /**
   * REVIEW_IS_NEW_ATTR and CODEREVIEW_NEW_REVIEWS_ATTR also hold "new". TASK_IS_ACTIVE_ATTR just
   * below aliases PERSON_IS_ACTIVE_ATTR, while GOAL_ACTIVE_ATTR repeats "active" on its own.
   */
  String TASK_IS_NEW_ATTR = "new";
  String TASK_IS_ACTIVE_ATTR = PERSON_IS_ACTIVE_ATTR;
  String TASK_IS_ISSUE_ATTR = "issue";
  String TASK_OWNER_ATTR = "owner";
  String TASK_OWNER_ROLE_ATTR = "role";
  String TASK_LABEL_ATTR = "label";
  String ISSUES_COUNT_ATTR = "issues";
  String CODE_REVIEW_TASK_TAG = "CodeReviewTask";

  /***
   * 'Standards' section
   * It contains data about coding standards violations.
   */
  String CODING_STANDARDS_SECTION_TAG = "CodingStandards";
  /**
   * The standards violation tags follow the V1/V2 pattern ("StandardsViolation" against
   * "StdViol"). DUPLICATE_VIOLATION_TAG and METRICS_VIOLATION_TAG exist only in the short form.
   */
  String STANDARDS_VIOLATIONS_V1_TAG = "StandardsViolations";
  String STANDARDS_VIOLATIONS_V2_TAG = "StdViols";
  String STANDARDS_VIOLATION_V1_TAG = "StandardsViolation";
  String STANDARDS_VIOLATION_V2_TAG = "StdViol";
  String DUPLICATE_VIOLATION_TAG = "DupViol";
  String NESTED_NODE_VIOLATION_TYPE_ATTR = "NvType";
  String NESTED_NODE_VIOLATION_ACTIONS_ATTR = "NvActs";
  String METRICS_VIOLATION_TAG = "MetViol";

  /**
   * GEN_AUTHOR_V1_ATTR and GEN_AUTHOR_V2_ATTR repeat these values, and REVIEW_AUTHOR_ATTR repeats
   * "author".
   */
  String AUTHOR_V1_ATTR = "author";
  String AUTHOR_V2_ATTR = "auth";
  String PACKAGE_ATTR = "pkg";
  /**
   * SOURCE_REVISION_ATTR aliases this constant. CODEREVIEW_REVIEWS_ATTR and the method behind
   * THR_REVISION_ATTR produce the same "rev" separately.
   */
  String REVISION_ATTR = "rev";
  String REVISION_TIME_ATTR = "revTime";
  String REVISION_COMMENT_ATTR = "revComm";
  String TASK_ATTR = "task";
  String REQUIREMENT_ATTR = "req";
  String MESSAGE_V1_ATTR = "message";
  String MESSAGE_V2_ATTR = "msg";
  String SUPPRESSED_V1_ATTR = "suppressed";
  String SUPPRESSED_V2_ATTR = SUPPRESSED_ATTR;
  String RULE_ATTR = "rule";

  /**
   * Only prefixes and postfixes are defined here, not whole names. Joining parts of the same
   * generation gives "location" + "-startline" = "location-startline" for V1 and "loc" + "Startln"
   * = "locStartln" for V2. Mixing the generations yields names that match neither.
   */
  String LOCATION_ATTR_V1_PREFIX = "location";
  String LOCATION_ATTR_V2_PREFIX = LOC_ATTR;
  String LOCATION_OFFSET_V1_POSTFIX = "-offset";
  String LOCATION_OFFSET_V2_POSTFIX = "Offs";
  String LOCATION_LENGTH_V1_POSTFIX = "-length";
  String LOCATION_LENGTH_V2_POSTFIX = "Len";
  String LOCATION_FILE_V1_POSTFIX = "-file";
  String LOCATION_FILE_V2_POSTFIX = "File";
  String LOCATION_START_LINE_V1_POSTFIX = "-startline";
  String LOCATION_START_LINE_V2_POSTFIX = "Startln";
  String LOCATION_START_POSITION_V1_POSTFIX = "-startpos";
  String LOCATION_START_POSITION_V2_POSTFIX = "StartPos";
  String LOCATION_END_LINE_V1_POSTFIX = "-endline";
  String LOCATION_END_LINE_V2_POSTFIX = "EndLn";
  String LOCATION_END_POSITION_V1_POSTFIX = "-endpos";
  String LOCATION_END_POSITION_V2_POSTFIX = "EndPos";
  String RESOURCE_ATTR_V2_PREFIX = "resFile";
  String RESULT_LOCATION_TYPE_ID_ATTR = "locType";
  String RESULT_LOCATION_OPEN_STRATEGY_ATTR = "opn";
  String URI_ATTR = "uri";
  String LOC_SOURCE_RANGE_ATTR = "Rng";
  String SYMBOL_V1_ATTR = "symbol";
  String SYMBOL_V2_ATTR = "sym";
  String LINE_NUMBER_V1_ATTR = "line";
  String LINE_NUMBER_V2_ATTR = "ln";
  /**
   * Only a V2 form is defined for the end line. The same holds for RESOURCE_ATTR_V2_PREFIX,
   * SUPPR_LINE_ATTR and SUPPR_TYPE_ATTR.
   */
  String END_LINE_NUMBER_V2_ATTR = "eln";
  /**
   * The suppression tags and attributes follow the V1/V2 pattern: underscored "suppr_*" against
   * camel-case "supp*". The V2 count, for example, is "suppCount".
   */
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
  String SUPPR_TYPE_ATTR = "type";

  /**
   * 'Coding Standards' summary section.
   */
  String CODING_STANDARDS_PROJECTS_TAG = "Projects";
  String CODING_STANDARDS_PROJECT_TAG = "Project";

  String CS_PROJECT_NAME_ATTR = NAME_ATTR;
  /**
   * The suppressed and total error counts here hold the same strings as the FA_* summary
   * attributes of the flow analysis section, and the checked-files pair matches
   * FA_CHECKED_FILES_V1_ATTR and FA_CHECKED_FILES_V2_ATTR. Both groups are separate literals.
   */
  String CS_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
  String CS_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
  String CS_QFIX_ERRORS_NUM_V1_ATTR = "qfix_errors";
  String CS_QFIX_ERRORS_NUM_V2_ATTR = "qfixErrs";
  String CS_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
  String CS_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";
  String CS_TOTAL_FILES_V1_ATTR = "total_files";
  String CS_TOTAL_FILES_V2_ATTR = "totFiles";
  String CS_CHECKED_FILES_V1_ATTR = "checked_files";
  String CS_CHECKED_FILES_V2_ATTR = "checkedFiles";
  String CS_TOTAL_LINES_V1_ATTR = "total_lines";
  String CS_TOTAL_LINES_V2_ATTR = "totLns";
  String CS_CHECKED_LINES_V1_ATTR = "checked_lines";
  String CS_CHECKED_LINES_V2_ATTR = "checkedLns";
  String BD_CHECKED_FILES_ATTR = "bdCheckedFiles";
  String BD_TOTAL_FILES_ATTR = "bdTotalFiles";


  /**
   * Rules section.
   */
  String RULES_TAG = "Rules";
  String RULES_LIST_TAG = "RulesList";
  String CATEGORIES_LIST_TAG = "CategoriesList";
  String RULE_TAG = "Rule";
  /**
   * RULE_CAT_ID_ATTR, RULE_DESC_ATTR and RULE_ID_ATTR repeat "cat", "desc" and "id" as literals.
   * RULE_SEVERITY_ATTR is the only rule attribute defined from a shared constant.
   */
  String RULE_CAT_ID_ATTR = "cat";
  String RULE_DESC_ATTR = "desc";
  String RULE_ID_ATTR = "id";
  String RULE_ANALYZER_ATTR = "analyzer";
  String RULE_ORIGINAL_ID_ATTR = "origId";
  String RULE_QFIX_ATTR = "qfix";
  String RULE_SEVERITY_ATTR = SEVERITY_ATTR;
  String RULES_CATEGORY_TAG = "Category";
  String CATEGORY_TOTAL_RULES_COUNT_ATTR = "rules";
  String SEVERITY_LIST_TAG = "SeverityList";
  String SEVERITY_TAG = "Severity";
  String SEVERITY_ID_ATTR = "id";

  String SUPPRESSED_TASKS_ATTR = "supp";

  String TESTED_RESOURCE_LOC_ATTR = "loc";
  String TESTED_RESOURCE_LOC_TYPE_ATTR = "locType";

  /**
   * Tested Files: summary section.
   */
  String TESTED_FILES_DETAILS_TAG = "TestedFilesDetails";
  String TESTED_FILES_PROJECT_TAG = "Project";
  String TESTED_FILES_TOTAL_TAG = "Total";
  String TESTED_FILES_RES_TAG = "Res";

  /**
   * Test Details: summary section.
   */
  String EXECUTED_TESTS_DETAILS_TAG = "ExecutedTestsDetails";
  String EXECUTED_TESTS_PROJECT_TAG = "Project";
  String EXECUTED_TESTS_TOTAL_TAG = "Total";

  /**
   * Functional Results Details: Test tags
   */
  String TEST_INFO_TAG = "Test";

  String TEST_SUITE_INFO_TAG = "TestSuite";
  String TEST_CASE_INFO_TAG = "TestCase";
  String EXECUTION_TYPE_ATTR = "type";
  /**
   * FAILED_TESTS_ATTR, INCOMPLETED_TESTS_ATTR and PASSED_TESTS_ATTR, as well as FAIL_ATTRIBUTE,
   * ERROR_ATTRIBUTE and PASS_ATTRIBUTE, reuse "fail", "err" and "pass". CHANGED_TESTS_ATTR is
   * "changed", while TEST_CHANGE_STATUS_ATTR is "change", so those two do not match.
   */
  String TEST_FAIL_STATUS_ATTR = "fail";
  String TEST_ERROR_STATUS_ATTR = "err";
  String TEST_CHANGE_STATUS_ATTR = "change";
  String TEST_PASS_STATUS_ATTR = "pass";
  String TEST_CHANGE_PASS_STATUS_ATTR = "changePass";
  String TEST_AUTH_FAIL_STATUS_ATTR = "authFail";
  String TEST_AUTH_ERROR_STATUS_ATTR = "authErr";
  String TEST_AUTH_CHANGE_STATUS_ATTR = "authChange";
  String TEST_EXEC_TIME_ATTR = "time";
  String TEST_TOTAL = "total";
  String TEST_CHANGE_TOTAL = "changeTotal";
  String TEST_ASSOCIATIONS_TAG = "assoc";
  String TEST_COMMENT_ATTR = "comment";       
  String TEST_ID_ATTR = "id";
  /**
   * Holds "testId", the same value as TEST_ID_V2_ATTR in the execution section, while TEST_ID_ATTR
   * just above is the plain "id".
   */
  String PARENT_TEST_ID_ATTR = "testId";
  String ROOT_TEST_ATTR = "root";
  String TEST_NAME_ATTR = NAME_ATTR;
  String TEST_TOOL_ATTR = "tool";
  String TEST_STATUS_ATTR = "status";

  // Testcase Detail tags
  String TESTCASE_DETAIL_MESSAGE_ATTR = MESSAGE_V2_ATTR;
  String TESTCASE_DETAIL_SEVERITY_ATTR = SEVERITY_ATTR;
  String TESTCASE_DETAIL_TYPE_ATTR = "type";
  String TESTCASE_DETAIL_TAG = "Detail";

  // Traffic tags
  String FUNC_RESULT_TRAFFIC_DATA_TAG = "TrafficData";
  String FUNC_RESULT_TRAFFIC_TAG = "Traffic";

  /**
   * The short traffic attributes pair "req"/"res" with a suffix. The response time uses
   * "serverResTime" rather than following the pattern of "reqTime".
   */
  String FUNC_RESULT_TRAFFIC_REQUEST_HEADERS_ATTR = "reqHeaders";
  String FUNC_RESULT_TRAFFIC_REQUEST_BODY_ATTR = "reqBody";
  String FUNC_RESULT_TRAFFIC_REQUEST_TYPE_ATTR = "reqMIMEType";
  String FUNC_RESULT_TRAFFIC_REQUEST_TIME_ATTR = "reqTime";
  String FUNC_RESULT_TRAFFIC_RESPONSE_HEADERS_ATTR = "resHeaders";
  String FUNC_RESULT_TRAFFIC_RESPONSE_BODY_ATTR = "resBody";
  String FUNC_RESULT_TRAFFIC_RESPONSE_TYPE_ATTR = "resMIMEType";
  String FUNC_RESULT_TRAFFIC_SERVER_RESPONSE_TIME_ATTR = "serverResTime";

  // API Coverage tags
  String APICOVERAGE_TAG = "APICoverage";
  /**
   * These API coverage names are lowercase and include hyphens, as in "test-ref" and
   * "definition-uri". A hyphen is a legal XML name character, but such a name cannot be written as
   * a Java identifier.
   */
  String APICOVERAGE_SERVICE_TAG = "service";
  String APICOVERAGE_RESOURCE_TAG = "resource";
  String APICOVERAGE_OPERATION_TAG = "operation";
  String APICOVERAGE_TEST_REF_TAG = "test-ref";
  String APICOVERAGE_TYPE_ATTR = "type";
  String APICOVERAGE_DEFINITION_URI_ATTR = "definition-uri";
  String APICOVERAGE_NAME_ATTR = "name";
  String APICOVERAGE_ID_ATTR = "id";

  /**
   * 'Execution' section.
   */
  String EXECUTION_SECTION_V1_TAG = "Execution";
  String EXECUTION_SECTION_V2_TAG = "Exec";
  String EXECUTION_VIOLATIONS_V1_TAG = "ExecutionViolations";
  String EXECUTION_VIOLATIONS_V2_TAG = "ExecViols";
  String EXECUTION_VIOLATION_V1_TAG = "ExecutionViolation";
  String EXECUTION_VIOLATION_V2_TAG = "ExecViol";
  String TEST_NAME_V1_ATTR = "test_name";
  String TEST_NAME_V2_ATTR = "testName";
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
  String CATEGORY_V2_ATTR = CATEGORY_ATTR;
  String TOOL_ATTR = "tool";
  String ANALYZER_ATTR = "analyzer";
  String COMPARISON_FAILURE_V1_ATTR = "comparison_fail";
  String COMPARISON_FAILURE_V2_ATTR = "comparFail";
  String POSSIBLE_SETUP_PROBLEM_V1_ATTR = "setup_problem";
  String POSSIBLE_SETUP_PROBLEM_V2_ATTR = "setupProblem";
  String IS_WHITE_BOX_V1_ATTR = "is_white_box";
  String IS_WHITE_BOX_V2_ATTR = "whiteBox";
  /**
   * These attribute constants take the throwable tag values ("Throwable"/"Thr"), so an execution
   * violation's throwable attribute shares its name with the throwable element.
   */
  String EXECUTION_THROWABLE_V1_ATTR = THROWABLE_TOP_V1_TAG;
  String EXECUTION_THROWABLE_V2_ATTR = THROWABLE_TOP_V2_TAG;
  /**
   * The V2 value "testCaseId" equals TEST_CASE_ID_ATTR and FUNCTIONAL_TEST_ID_ATTR, though neither
   * is defined from this constant.
   */
  String EXECUTION_TEST_CASE_ID_V1_ATTR = "test_case_id";
  String EXECUTION_TEST_CASE_ID_V2_ATTR = "testCaseId";
  String EXECUTION_TEST_CASE_ORIGINATOR_V1_ATTR = "tc_orig";
  String EXECUTION_TEST_CASE_ORIGINATOR_V2_ATTR = "testCaseOrig";
  String EXECUTION_DS_ITERATION = "DSIteration";
  String EXECUTION_CATEGORY_LABEL_LINE0_ATTR = "label0";
  String EXECUTION_CATEGORY_LABEL_LINE1_ATTR = "label1";

  /**
   * 'Execution Statistics' section.
   */
  String EXEC_TYPE_TAG = "Type";
  String PASSED_TESTS_ATTR = "pass";
  String FAILED_TESTS_ATTR = "fail";
  String INCOMPLETED_TESTS_ATTR = "err";
  String CHANGED_TESTS_ATTR = "changed";

  /**
   * 'Execution Coverage' section.
   */
  String EXECUTION_COVERAGE_SECTION_TAG = "Coverage";
  String SYMBOLS_COVERAGE_TAG = "SymCvg";
  String RESOURCES_COVERAGE_TAG = "ResCvg";
  String EXEC_CVG_INFO_TAG = "CvgInfo";
  String EXEC_CVG_INFO_NAME_ATTR = NAME_ATTR;
  String EXEC_CVG_PRT_V1_ATTR = "cvg_prt";
  String EXEC_CVG_PRT_V2_ATTR = "cvgPrt";
  String EXEC_CVG_COVERED_LINES_V1_ATTR = "covered_lines";
  String EXEC_CVG_COVERED_LINES_V2_ATTR = "covLns";
  String EXEC_CVG_TOTAL_LINES_V1_ATTR = "total_lines";
  String EXEC_CVG_TOTAL_LINES_V2_ATTR = "totLns";

  String EXEC_COVERAGE_FILES_TAG = "Files";
  String EXEC_COVERAGE_FILE_TAG = "File";
  String EXEC_COVERAGE_FILE_LINES_TAG = "Lines";
  String EXEC_COVERAGE_FILE_LINE_TAG = "Ln";

  /**
   * Defined as EXEC_CVG_INFO_TAG, so the per-file coverage info element and the section-level one
   * both resolve to "CvgInfo".
   */
  String FILE_COVERAGE_INFO_TAG = EXEC_CVG_INFO_TAG;
  String FILE_COVERAGE_INFO_LINES_TAG = "LnNums";
  String FILE_COVERAGE_INFO_VALUES_TAG = "Vals";

  String EXEC_CVG_FILE_LOCATION_ATTR = "loc";
  String EXEC_CVG_FILE_MODEL_ELEMENT_ID = "elemId";

  /**
   * 'Generation' section.
   */
  String GENERATION_SECTION_TAG = "Generation";
  String GENERATION_PROJECTS_TAG = "Projects";
  String GENERATION_DATA_TAG = "GenerationInformations";
  String GENERATION_PROJECT_INFO_TAG = "GenerationProjectInfo";
  String GEN_PROJECT_ATTR = "project";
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
  String GEN_TEST_CLASSES_V1_ATTR = "test_classes";
  String GEN_TEST_CLASSES_V2_ATTR = "testCls";
  String GENERATION_INFO_TAG = "GenerationInfo";
  String GEN_TEST_CASE_NAME_TAG = "TestCase";
  /**
   * Aliases the execution-section tested-type and unit-test-type attributes, so generation and
   * execution entries share "tested_type"/"testedType" and "unit_test_type"/"unitTestType".
   */
  String GEN_TESTED_TYPE_V1_ATTR = TESTED_TYPE_ID_V1_ATTR;
  String GEN_TESTED_TYPE_V2_ATTR = TESTED_TYPE_ID_V2_ATTR;
  String GEN_UNIT_TEST_TYPE_V1_ATTR = UNIT_TEST_TYPE_ID_V1_ATTR;
  String GEN_UNIT_TEST_TYPE_V2_ATTR = UNIT_TEST_TYPE_ID_V2_ATTR;
  String GEN_AUTHOR_V1_ATTR = "author";
  String GEN_AUTHOR_V2_ATTR = "auth";

  /**
   * 'Flow Analysis' section.
   */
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
  String VIOLATION_ID_V1_ATTR = "violationId";
  String VIOLATION_ID_V2_ATTR = "violId";
  String HTML_ATTR = "html";
  // message details extension for trace/values in violation details element
  String FA_TAG_ID = "id";
  String FA_TAG_RULE_ID = "ruleId";
  /**
   * Each flow analysis rule-message key has a V1 form ending in "Message" and a V2 form ending in
   * "Msg". The SCSC, RIP and RH keys below are grouped by generation rather than in pairs.
   */
  String FA_TAG_RULE_TVMESSAGE_V1 = "ruleTVMessage";
  String FA_TAG_RULE_TVMESSAGE_V2 = "ruleTVMsg";
  String FA_TAG_RULE_SAFMESSAGE_V1 = "ruleSAFMessage";
  String FA_TAG_RULE_SAFMESSAGE_V2 = "ruleSAFMsg";

  String FA_TAG_RULE_SCSCMESSAGE_V1 = "ruleSCSCMessage";
  String FA_TAG_RULE_RIPMESSAGE_V1 = "ruleRIPMessage";
  String FA_TAG_RULE_RHMESSAGE_V1 = "ruleRHMessage";

  String FA_TAG_RULE_SCSCMESSAGE_V2 = "ruleSCSCMsg";
  String FA_TAG_RULE_RIPMESSAGE_V2 = "ruleRIPMsg";
  String FA_TAG_RULE_RHMESSAGE_V2 = "ruleRHMsg";

  String FA_TAG_RULE_TITLE = "ruleTitle";
  String FA_TAG_RULE_SUB_CATEGORY_KEY = "ruleSubCategoryId";

  /**
   * Flow Analysis Summary tags (summary section)
   */
  String FLOW_ANALYSIS_PROJECTS_TAG = "Projects";
  String FLOW_ANALYSIS_PROJECT_TAG = "Project";
  String FA_PROJECT_NAME_ATTR = NAME_ATTR;
  String FA_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
  String FA_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
  String FA_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
  String FA_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";
  String FA_CHECKED_FILES_V1_ATTR = "checked_files";
  String FA_CHECKED_FILES_V2_ATTR = "checkedFiles";

  /**
   * 'Goals' section.
   */
  String GOALS_TAG = "Goals";
  String GOAL_TAG = "Goal";
  String GOAL_ID_ATTR = ID_ATTR;
  /**
   * GOAL_TASKS_ATTR holds "tsks", the same as TASKS_ATTRIBUTE in the metrics group, and
   * GOAL_HASHCODE_ATTR matches RESOURCE_HASH_ATTR.
   */
  String GOAL_HASHCODE_ATTR = "hash";
  String GOAL_TASKS_ATTR = "tsks";
  String GOAL_ACTIVE_ATTR = "active";
  String GOAL_NAME_ATTR = NAME_ATTR;
  String GOAL_DATE_ATTR = "date";
  String GOAL_HAPPY_ATTR = "happy";
  String GOAL_ONLY_HAPPY_V1_ATTR = "only_happy";
  String GOAL_ONLY_HAPPY_V2_ATTR = "onlyHappy";
  String GOAL_TYPE_ATTR = "type";
  String GOAL_MODE_ATTR = "mode";

  /**
   * The V1 name contains a dot, which XML allows in names. Its V2 form "extAttr" is much shorter.
   */
  String STANDARDS_EXTRA_ATTRIBUTES_V1 = "CodingStandards.ExtraAttributes";
  String STANDARDS_EXTRA_ATTRIBUTES_V2 = "extAttr";
  String LOCATION_HASH_POSTFIX = "hash";
  String RANGE_HASH_ATTR = "sourceRngHash";
  String PROVED_BY_VIOLATIONS = "ProvedByViols";

  String MERGEPOINT_TAG = "mergePnt";
  String MERGEPOINT_ID_ATTR = "id";
  String SESSION_DETAILS_ROOT_TAG = "ResultsSessionDetails";

  // MergePoint tags
  String MERGEPOINT_ID_COVERAGE_DETAILS = "cvgFileDetails";
  /**
   * All MERGEPOINT_ID_* strings, including MERGEPOINT_ID_CODEREVIEW_DETAILS further down, differ
   * from one another, so a merge point id compared by value matches exactly one of these
   * constants.
   */
  String MERGEPOINT_ID_EXECUTION_HISTORY = "historyExecution";
  String MERGEPOINT_ID_FUNCTIONAL_HISTORY = "historyFunctional";
  String MERGEPOINT_ID_COVERAGE_HISTORY = "historyCoverage";
  String MERGEPOINT_ID_STANDARDS_HISTORY = "historyStandards";
  String MERGEPOINT_ID_GOALS_HISTORY = "historyGoals";
  String MERGEPOINT_ID_STATISTICS_HISTORY = "historyStatistics";


  String MERGEPOINT_ID_TESTED_FILES_DETAILS = "testedFilesDetails";
  String MERGEPOINT_ID_EXECUTED_TESTS_DETAILS = "executedTestsDetails";
  String MERGEPOINT_ID_TRAFFIC_DETAILS = "trafficDetails";
  String MERGEPOINT_ID_APICOVERAGE = "apiCoverage";
  String MERGEPOINT_ID_METRICS = "metrics";
  String MERGEPOINT_ID_CS_VIOLATIONS = "csViolations";
  String MERGEPOINT_ID_SETUP_PROBLEMS = "setupProblems";
  String MERGEPOINT_ID_EXEC_VIOLATIONS = "execViolations";
  String MERGEPOINT_ID_FUNC_VIOLATIONS = "funcViolations";
  String MERGEPOINT_ID_URL_ASSOCIATIONS = "urlAssocs";
  String MERGEPOINT_ID_SUPPRESSIONS = "suppressions";

  /**
   * Functional Results Details: Functional Tests summary
   */
  String FUNCTIONAL_TESTS_SECTION_TAG = "FunctionalTests";

  String FUNCTIONAL_VIOLATIONS_TAG = "FuncViols";
  String FUNCTIONAL_VIOLATION_TAG = "FuncViol";
  String FUNCTIONAL_SUB_CATEGORY_ATTR = "functionalSubCategoryKey";
  String FUNCTIONAL_TASK_TYPE_ATTR = "taskType";

  String FUNCTIONAL_RESULTS_DETAILS_TAG = "FunctionalResultsDetails";
  String FUNCTIONAL_TEST_RESULT_TAG = "DetailedTestResult";

  String FUNCTIONAL_TESTS_ITERATION_TAG = "Iteration";
  /**
   * The iteration id aliases ID_ATTR, while request, response and execution time use their own
   * literals.
   */
  String FUNCTIONAL_ITERATION_ID_ATTR = ID_ATTR;
  String FUNCTIONAL_ITERATION_REQUEST_ATTR = "request";
  String FUNCTIONAL_ITERATION_RESPONSE_ATTR = "response";
  String FUNCTIONAL_ITERATION_EXECTIME_ATTR = "execTime";

  String FUNCTIONAL_TEST_SCREENSHOT_TAG = "Screenshot";
  /**
   * The screenshot attributes here are short ("url", "width") and separate from the longer
   * SCREENSHOT_*_ATTR names defined earlier.
   */
  String FUNCTIONAL_TEST_SCREENSHOT_URL_ATTR = "url";
  String FUNCTIONAL_TEST_SCREENSHOT_WIDTH_ATTR = "width";
  String FUNCTIONAL_TEST_SCREENSHOT_HEIGHT_ATTR = "height";
  String FUNCTIONAL_TEST_SCREENSHOT_ITERATION_ATTR = "iteration";

  String FUNCTIONAL_TEST_ID_ATTR = "testCaseId";

  /**
   * Change Advisor section
   */
  String FUNCTIONAL_CHANGE_ADVISOR_SECTION_TAG = "ChangeAdvisor";
  String FUNCTIONAL_CHANGE_IMPACTS_TAG = "ChangeImpacts";
  String FUNCTIONAL_CHANGE_IMPACT_TAG = "ChangeImpact";

  String TCDETAIL_TAG = "TestCaseDetail";
  String TCDETAIL_DSTC_TAG = "DsTestCase";
  String TCDETAIL_TXT_ATTR = "txt";
  String TCDETAIL_SEV_ATTR = SEVERITY_ATTR;
  String TCDETAIL_TYPE_ATTR = "type";
  String TCDETAIL_TYPE_STATIC = "static";
  String TCDETAIL_TYPE_DYNAMIC = "dynamic";

  String STATISTICS_SECTION_TAG = "Statistics";

  /*
   * Insure
   */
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
   * Metrics Tab
   */
  String TASKS_ATTRIBUTE = "tsks";
  String SUBCATEGORIES_ATTRIBUTE = "subCtgrs";
  String GOALS_ATTRIBUTE = "goals";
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
   * "cvdLn" and "totLn" differ from the coverage V2 names "covLns" and "totLns", so these metrics
   * attributes do not match the coverage ones.
   */
  String COVERED_LINES_ATTRIBUTE = "cvdLn";
  String TOTAL_LINES_ATTRIBUTE = "totLn";
  String TOTALS_ATTRIBUTE = "tots";
  String NUMS_ATTRIBUTE = "nums";
  String IDS_ATTRIBUTE = "ids";

  String INSURE_ERROR_FULL_TYPE = "ftype";
  /**
   * Short Rule Description
   */
  String INSURE_RULE_DESC_NAME_ATTR = "rdesc";
  String INSURE_QUICKFIX_DATA = "iqfd";
  
  /**
   * Code Review
   */
  String MERGEPOINT_ID_CODEREVIEW_DETAILS = "codeReviewDetails";

  /**
   * URL_ID_ATTR and ASSOC_ID_ATTR alias ID_ATTR, and TAG_ATTR aliases NAME_ATTR. ASSOC_TYPE_ATTR
   * holds the lowercase "tag", the same as SESSION_TAG_ATTR. TYPE_TAG holds "Tag", which differs
   * only by case.
   */
  String ASSOCIATION_URLS_TAG = "AssocUrls";
  String ASSOCIATION_URL_TAG = "Url";
  String URL_ID_ATTR = ID_ATTR;
  String URL_ATTR = "url";
  String ASSOC_ID_ATTR = ID_ATTR;
  String ASSOC_TYPE_ATTR = "tag";
  String ASSOC_URLTEMPLATE_ID_ATTR = "templ";
  String TYPE_TAG = "Tag";
  String TAG_ATTR = NAME_ATTR;
  String TAG_DISPLAY_ATTR = "disp";

  /**
   * Object-typed like REVIEW_PRIORITY_ATTR, so each field is set when the interface is
   * initialized, not inlined, and comparisons need equals. Several values repeat shared names:
   * "sev" matches SEVERITY_ATTR, "rev" matches REVISION_ATTR and "cat" matches CATEGORY_ATTR.
   */
  Object THR_CATEGORY_ATTR = begin$THR_CATEGORY_ATTR();
  Object THR_REVISION_ATTR = begin$THR_REVISION_ATTR();
  Object THR_PATH_ATTR = begin$THR_PATH_ATTR();
  Object THR_ID_ATTR = begin$THR_ID_ATTR();
  Object THR_SEVERITY_ATTR = begin$THR_SEVERITY_ATTR();
  Object THR_ROLE_ATTR = begin$THR_ROLE_ATTR();
  Object THR_STATUS_ATTR = begin$THR_STATUS_ATTR();
  Object THR_USER_ATTR = begin$THR_USER_ATTR();
  Object THR_TIME_ATTR = begin$THR_TIME_ATTR();
  Object THR_DATE_ATTR = begin$THR_DATE_ATTR();
  String THREAD_ELEMENT_TAG = "ThrEl";
  /**
   * "Thr" is also THROWABLE_TOP_V2_TAG, so a thread element and a V2 throwable element have the
   * same name.
   */
  String THREAD_TAG = "Thr";
  String THREAD_ELEMENT_COMMENT_TAG =  "Comment";
  
  String SOURCE_REVISION_ATTR = REVISION_ATTR;

  /**
   * The code review details tags reuse the "Project", "Res" and "Total" strings of the
   * tested-files summary. CODEREVIEW_NEW_REVIEWS_ATTR holds "new" and CODEREVIEW_REVIEWS_ATTR
   * holds "rev", the latter the same string as REVISION_ATTR.
   */
  String CODEREVIEW_DETAILS_TAG = "CodeReviewDetails";
  String CODEREVIEW_PROJECT_TAG = "Project";
  String CODEREVIEW_RESOURCE_TAG = "Res";
  String CODEREVIEW_ISSUES_ATTR = "issues";
  String CODEREVIEW_REVIEWS_ATTR = "rev";
  String CODEREVIEW_NEW_REVIEWS_ATTR = "new";
  String CODEREVIEW_PATH_ATTR = "path";
  String CODEREVIEW_TOTAL_TAG = "Total";
  
  String RESOURCE_PROJECT_RELATIVE_PATH_ATTR = "resProjPath";
  String PROJECT_PATH_ATTR = "projPath";


  /* Values of the Object-typed attribute constants above */
  static Object begin$REVIEW_PRIORITY_ATTR() { return "priority";}
  /**
   * Each method returns a string literal, so every call yields the same interned instance. Being
   * static interface methods, they are implicitly public and callable only through the interface
   * name, not through an implementing class or its instances. A new Object-typed constant needs
   * both a method here and a field that calls it.
   */
  static Object begin$REVIEW_CATEGORY_ATTR() { return "category";}
  static Object begin$THR_CATEGORY_ATTR() { return "cat";}
  static Object begin$THR_REVISION_ATTR() { return "rev";}
  static Object begin$THR_PATH_ATTR() { return "path";}
  static Object begin$THR_ID_ATTR() { return "id";}
  static Object begin$THR_SEVERITY_ATTR() { return "sev";}
  static Object begin$THR_ROLE_ATTR() { return "role";}
  static Object begin$THR_STATUS_ATTR() { return "status";}
  static Object begin$THR_USER_ATTR() { return "user";}
  static Object begin$THR_TIME_ATTR() { return "time";}
  static Object begin$THR_DATE_ATTR() { return "date";}
}
