/*
 * Collects the element and attribute names that results-session XML is written and read with, as
 * interface fields that are implicitly public, static and final; none of them hold mutable state.
 * Most items come in V1/V2 pairs that spell one name two ways: a long, often underscore-separated
 * form and a short camel-case form, e.g. "tool_name" and "toolName" or "ViolationElementDesc" and
 * "ElDesc". Many fields are aliases of a shared generic constant such as ID_ATTR, NAME_ATTR,
 * PROJECTS_TAG or TOTAL_TAG, so editing that one constant renames every alias with it. Eleven
 * fields are typed Object and get their values from the static methods at the end, so they are set
 * when the interface is initialized instead of being compile-time constants.
 */
package com.ellelia.xtest.cpp.util.xml;

/** Contains strings of tags and attributes used for XML sessions files serialization/deserialization.
 */
@SuppressWarnings("nls")
public interface IResultsXmlTags {
	 // GENERAL
	String LABEL_ATTR = "label";
	/**
	 * DESC_ATTR, NAME_ATTR, ID_ATTR and LOC_ATTR are the base of many aliases further down, such
	 * as SOURCELESS_ELEM_DESC, RULE_ID_ATTR, TEST_NAME_ATTR and METRIC_LOCATION_V2_ATTR. Those
	 * aliases are compile-time constants, so classes that use them keep the inlined string until
	 * they are recompiled after a change here.
	 */
	String DESC_ATTR = "desc";
	String NAME_ATTR = "name";
	/**
	 * threadIdAttr() returns the same "id" as its own literal and does not read this constant, so
	 * THR_ID_ATTR would not follow an edit to ID_ATTR.
	 */
	String ID_ATTR = "id";
	String LOC_ATTR = "loc";

	// PROJECTS
	String PROJECTS_TAG = "Projects";
	/**
	 * Several sections reuse PROJECT_TAG under their own names: metrics, coding standards, tested
	 * files, executed tests, execution statistics and flow analysis. CODEREVIEW_PROJECT_TAG
	 * repeats the literal "Project" without aliasing it.
	 */
	String PROJECT_TAG = "Project";
	/**
	 * TESTED_FILES_TOTAL_TAG, EXECUTED_TESTS_TOTAL_TAG and EXEC_TOTAL_STATS_TAG alias this tag.
	 * HISTORY_TOTAL_TAG and CODEREVIEW_TOTAL_TAG hold the same "Total" as separate literals, so
	 * they match it by value but would not follow an edit.
	 */
	String TOTAL_TAG = "Total";
	/**
	 * TOTAL_ATTR, DISTR_TOTAL_ATTR and TEST_TOTAL all hold "total". Only
	 * CATEGORY_TOTAL_RULES_COUNT_ATTR is defined through this field.
	 */
	String TOTAL_ATTR = "total";

	// message counters
	String SUPPRESSED_ATTR = "supp";

	// RESULT DATA
	String RESULTS_SESSION_ROOT_TAG = "ResultsSession";
	/**
	 * The two strings of a V1/V2 pair differ, so a lookup by one spelling never matches an element
	 * or attribute written with the other. Every V1/V2 pair in this interface follows this split.
	 */
	String TOOL_NAME_V1_ATTR = "tool_name";
	String TOOL_NAME_V2_ATTR = "toolName";
	String TOOL_VERSION_V1_ATTR = "tool_version";
	String TOOL_VERSION_V2_ATTR = "toolVer";
	String OWNER_ID_ATTR = "ownerId";
	/**
	 * TEST_EXEC_TIME_ATTR holds the same "time" as a separate literal.
	 */
	String TIME_ATTR = "time";

	String RESULT_INFO_TAG = "ResultInfo";
	/**
	 * RESULT_STORAGE_ID_ATTR in the storage-info group is a separate literal with the same value,
	 * "resultId", so the two compare equal with equals().
	 */
	String RESULT_ID_ATTR = "resultId";
	String VIOLATION_KEYS_ATTR = "violKeys";
	/**
	 * Joining RESULT_INFO_TAG and LIST_POSTFIX gives "ResultInfo" + "List" = "ResultInfoList", the
	 * exact value of RESULT_INFO_LIST_TAG. That tag is spelled out as its own literal rather than
	 * built from the two.
	 */
	String LIST_POSTFIX = "List";
	String RESULT_INFO_LIST_TAG = "ResultInfoList";
	
	/**
	 * These prefixes repeat the strings of PROPERTY_VALUE_V1_ATTR and PROPERTY_VALUE_V2_ATTR
	 * ("value", "val"), and METRIC_VALUE_ATTR is "val" as well. FA_HTML_DUMP_VALUE_ATTR aliases
	 * the V1 prefix, so it is "value".
	 */
	String VALUE_V1_PREFIX = "value";
	String VALUE_V2_PREFIX = "val";
	
	/**
	 * METRIC_LANG_ID_ATTR repeats "lang" as its own literal.
	 */
	String LANGUAGE_ATTR = "lang";

	/** hash of unviolated resources, content (not path) */
	String RESOURCE_HASH_ATTR = "hash";
	/** results outdated during session load */
	String OUTDATED_ATTR = "outdated";
	/** defines testconfiguration active during (for) results */
	String TEST_CONFIG_ATTR = "config";
	// attributes used for statistics
    String URGENT_ATTR = "urgent";
    /**
     * This field shares "goals" with GOALS_ATTRIBUTE. SEVERITY_ATTR shares "sev" with
     * RULE_SEVERITY_ATTR and with the value returned by threadSeverityAttr().
     */
    String GOAL_URGENT_LEVELS_ATTR = "goals";
    String SEVERITY_ATTR = "sev";
    
	String SOURCE_RANGE_V1_ATTR = "sourceRange";
	String SOURCE_RANGE_V2_ATTR = "srcRng";
	
	/**
	 * Aliases DESC_ATTR, so its value is "desc" and it moves in step with RULE_DESC_ATTR and
	 * CATEGORY_DESC_ATTR.
	 */
	String SOURCELESS_ELEM_DESC = DESC_ATTR;

	// VIOLATION ELEMENTS
	String VIOLATION_ELEMENT_DESC_V1_TAG = "ViolationElementDesc";
	String VIOLATION_ELEMENT_DESC_V2_TAG = "ElDesc";
	String VIOLATION_ELEMENT_TYPE_V1_TAG = "ViolationElementType";
	String VIOLATION_ELEMENT_TYPE_V2_TAG = "ElType";
	
	/**
	 * These two names have a single spelling, with no V1/V2 split.
	 */
	String VIOLATION_ELEMENT_THROWN_TYPES = "thrownTypes";
	String VIOLATION_ELEMENT_THROWING_METHOD = "throwingMethod"; 
	
	// PROPERTIES
	String PROPERTIES_V1_TAG = "Properties";
	/**
	 * PROPERTY_KEY_ATTR has one spelling, while the property tags and value attribute come in
	 * pairs. The value pair is the same "value"/"val" as VALUE_V1_PREFIX/VALUE_V2_PREFIX.
	 */
	String PROPERTIES_V2_TAG = "Props";
	String PROPERTY_V1_TAG = "Property";
	String PROPERTY_V2_TAG = "Prop";
	String PROPERTY_KEY_ATTR = "key";
	String PROPERTY_VALUE_V1_ATTR = "value";
	String PROPERTY_VALUE_V2_ATTR = "val";

	// WEBTESTER PROPERTIES
	String TEST_CASE_ID_ATTR = "testCaseId";
	/**
	 * TEST_CASE_ID_ATTR, EXECUTION_TEST_CASE_ID_V2_ATTR and FUNCTIONAL_TEST_ID_ATTR are three
	 * separate literals that all equal "testCaseId".
	 */
	String TOOL_SOURCE_ATTR = "toolSource";
	String VIOLATION_DETAILS_ATTR = "violationDetails";
	String VIOLATION_FATAL_ATTR = "fatal";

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

	/**
	 * These screenshot names start with "screenshot". The FUNCTIONAL_TEST_SCREENSHOT_* attributes
	 * use the bare "url", "width", "height" and "iteration", so the two groups never share a
	 * string.
	 */
	String SCREENSHOT_URL_ATTR = "screenshotURL";
	String SCREENSHOT_WIDTH_ATTR = "screenshotWidth";
	String SCREENSHOT_HEIGHT_ATTR = "screenshotHeight";
	String SCREENSHOT_ITERATION_ATTR = "screenshotIteration";
	   
	String COMPARE_INPUT_ATTR = "compareInput";
	
	/**
	 * FUNCTIONAL_TASK_TYPE_ATTR aliases this field.
	 */
	String TASK_TYPE_ATTR = "taskType";

	/** name of external service which history data is retrieved from */
	String SERVICE_NAME_ATTR = "serviceName";
	String FROM_VERSION_NAME_ATTR = "fromVersionName";
	String TO_VERSION_NAME_ATTR = "toVersionName";

	// AUTHORS
	String AUTHORS_TAG = "Authors";
	/**
	 * AUTHOR_ID_ATTR and AUTHOR_NAME_ATTR alias the generic id and name attributes. AUTHORS_TAG
	 * and AUTHOR_TAG equal HISTORY_AUTHORS_TAG and HISTORY_AUTHOR_TAG by value only.
	 */
	String AUTHOR_TAG = "Author";
	String AUTHOR_ID_ATTR = ID_ATTR;
	String AUTHOR_NAME_ATTR = NAME_ATTR;

	// LOCATIONS
	String LOCATIONS_TAG = "Locations";
	/**
	 * LOCATION_TAG is "Loc" while LOCATION_PATH_ATTR aliases LOC_ATTR, which is "loc". XML names
	 * are case-sensitive, so the tag and the attribute do not clash.
	 */
	String LOCATION_TAG = "Loc";
	String LOCATION_PATH_ATTR = LOC_ATTR;
	String LOCATION_ABSOLUTE_PATH_ATTR = "fsPath";

	// VERSIONS
	String VERSIONS_TAG = "VersionInfos";
	/**
	 * VERSION_INFO_TAG is "StorageInfo". Its id attribute is "resultId", the same string as
	 * RESULT_ID_ATTR.
	 */
	String VERSION_INFO_TAG = "StorageInfo";
	String VERSION_ATTR = "ver";
	String RESULT_STORAGE_ID_ATTR = "resultId";

	// TEST CONFIGURATIONS
	String TEST_CONFIG_TAG = "TestConfig";
	/**
	 * TEST_CONFIG_NAME_ATTR aliases NAME_ATTR, while the other configuration attributes have their
	 * own literals.
	 */
	String TEST_CONFIG_PSEUDO_URL_ATTR = "pseudoUrl";
	String TEST_CONFIG_NAME_ATTR = NAME_ATTR;
	String TEST_CONFIG_MACHINE_ATTR = "machine";
	String TEST_CONFIG_USER_ATTR = "user";

	// HISTORY
	String HISTORY_TAG = "History";
	/**
	 * HISTORY_TOTAL_TAG, HISTORY_AUTHORS_TAG, HISTORY_CATEGORY_TAG and HISTORY_AUTHOR_TAG repeat
	 * "Total", "Authors", "Category" and "Author" as separate literals. They therefore equal
	 * TOTAL_TAG, AUTHORS_TAG, RULES_CATEGORY_TAG and AUTHOR_TAG by value.
	 */
	String HISTORY_GRAPH_TAG = "Graph";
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
	/**
	 * Aliases NAME_ATTR rather than AUTHOR_NAME_ATTR, but both resolve to "name".
	 */
	String HISTORY_AUTHOR_NAME_ATTR = NAME_ATTR;

	String HISTORY_GRAPH_XTITLE = "xTitle";
	String HISTORY_GRAPH_YTITLE = "yTitle";
	String HISTORY_GRAPH_YTITLE2 = "yTitle2";
	String HISTORY_GRAPH_TITLE = "title";
	String HISTORY_GRAPH_CATEGORIES_ATTR = "categories";
	String HISTORY_SECOND_SERIES_AMOUNT_ATTR = "secSer"; 

	// THROWABLES
	String THROWABLE_TOP_V1_TAG = "Throwable";
	/**
	 * THROWABLE_TOP_V2_TAG, EXECUTION_THROWABLE_V2_ATTR and THREAD_TAG all hold "Thr", and the V1
	 * top tag equals EXECUTION_THROWABLE_V1_ATTR ("Throwable"). A search by name alone matches all
	 * of them, so the name does not by itself show which kind of element was found.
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
	 * CLASS_NAME_ATTR takes the short throwable spelling, "clName", which is also the literal in
	 * TRACE_CLASS_NAME_V2_ATTR.
	 */
	String CLASS_NAME_ATTR = THROWABLE_CLASS_NAME_V2_ATTR;
	
	/**
	 * The trace class-name pair repeats the throwable class-name pair ("class_name"/"clName"). The
	 * trace line pair equals LINE_NUMBER_V1_ATTR/LINE_NUMBER_V2_ATTR ("line"/"ln").
	 */
	String TRACE_CLASS_NAME_V1_ATTR = "class_name";
	String TRACE_CLASS_NAME_V2_ATTR = "clName";
	String TRACE_METHOD_NAME_V1_ATTR = "method_name";
	String TRACE_METHOD_NAME_V2_ATTR = "metName";
	String TRACE_FILE_NAME_V1_ATTR = "file_name";
	String TRACE_FILE_NAME_V2_ATTR = "fileName";
	String TRACE_LINE_V1_ATTR = "line";
	String TRACE_LINE_V2_ATTR = "ln";
	/**
	 * TRACE_HASH_ATTR has a single spelling.
	 */
	String TRACE_HASH_ATTR = "fhash";

	// PROBLEMS
	String CHECKER_PROBLEMS_LIST_TAG = "Problems";
	/**
	 * PROBLEM_MESSAGE_ATTR has the same value, "msg", as MESSAGE_V2_ATTR.
	 */
	String CHECKER_PROBLEM_TAG = "Problem";
	String PROBLEM_MESSAGE_ATTR = "msg";
	String PROBLEM_LAST_AUTHOR_ATTR = "lastAuth";
	String TESTING_PROCESS_PROBLEMS_TAG = "TestingProcessProblems";
	String SOURCE_CONTROL_PROBLEM_TAG = "SourceControlProblem";
	String OUTOFMEMORY_PROBLEM_TAG = "OutOfMemory";
	String ANALYSIS_FAILED_PROBLEM_TAG = "AnalysisFailedProblem";
	String INCONSISTENT_SCOPE_PROBLEM_TAG = "InconsistentScopeProblem";
	/**
	 * BUILD_PROBLEM_TAG holds "Resource", not a name ending in "Problem" like the tags before it.
	 */
	String BUILD_PROBLEM_TAG = "Resource";

	// SCOPE
	String SCOPE_SECTION_TAG = "Scope";
	String PROJECT_INFOS_TAG = "ProjectInformations";
	String PROJECT_INFO_TAG = "ProjectInfo";
	String SCOPE_BUILD_PROBLEM_TAG = "ScopeBuildProblem";
	String ERROR_TAG = "Error";
	/**
	 * TESTED_ATTR has a single spelling.
	 */
	String TESTED_ATTR = "tested";
	String SCOPE_PROJECT_INFO_TAG = "ScopeProjectInfo";
	String FILE_TAG = "File";
	String PATH_ATTR = "path";
	String PROJECT_ATTR = "project";
	/**
	 * The scope line and file counts share their strings with the CS_TOTAL_* attributes, e.g.
	 * "total_lines"/"totLns" and "total_files"/"totFiles". EXEC_CVG_TOTAL_LINES_* share the line
	 * pair as well.
	 */
	String TOTAL_LINES_V1_ATTR = "total_lines";
	String TOTAL_LINES_V2_ATTR = "totLns";
	String FILTERED_LINES_V1_ATTR = "filtered_lines";
	String FILTERED_LINES_V2_ATTR = "fltLns";
	String TOTAL_FILES_V1_ATTR = "total_files";
	String TOTAL_FILES_V2_ATTR = "totFiles";
	String FILTERED_FILES_V1_ATTR = "filtered_files";
	String FILTERED_FILES_V2_ATTR = "fltFiles";

	// METRICS
	String METRICS_SECTION_TAG = "Metrics";
	String METRIC_INFOS_TAG = "Metric";
	String METRIC_ESTIMATION_INFO_TAG = "Info";
	String METRIC_INVALID_SYMBOL_FOUND = "invSymbols";
	String METRIC_ID_V1_ATTR = "metric_id";
	/**
	 * METRIC_ID_V2_ATTR, METRIC_DISP_NAME_V2_ATTR and METRIC_LOCATION_V2_ATTR alias the generic
	 * id, name and loc attributes. Their short spellings are therefore "id", "name" and "loc",
	 * while the V1 spellings are metric-specific.
	 */
	String METRIC_ID_V2_ATTR = ID_ATTR;
	String METRIC_LANG_ID_ATTR = "lang";
	String VISIBLE_DEPTH = "visibleDepth";
	String METRIC_VALUE_ATTR = "val";
	/**
	 * The estimated-symbol pair holds the same "symbol"/"sym" strings as
	 * SYMBOL_V1_ATTR/SYMBOL_V2_ATTR.
	 */
	String ESTIMATED_SYMBOL_V1_ATTR = "symbol";
	String ESTIMATED_SYMBOL_V2_ATTR = "sym";
	String METRIC_DISP_NAME_V1_ATTR = "disp_name";
	String METRIC_DISP_NAME_V2_ATTR = NAME_ATTR;
	String METRIC_AGG_TYPE_ATTR = "aggType";
	String METRIC_SHORT_DISP_NAME_V1_ATTR = "short_name";
	String METRIC_SHORT_DISP_NAME_V2_ATTR = "short";
	String METRIC_DISP_VALUE_V1_ATTR = "disp_value";
	String METRIC_DISP_VALUE_V2_ATTR = "dVal";
	String METRIC_POJECT_NAME_V1_ATTR = "proj_name";
	String METRIC_POJECT_NAME_V2_ATTR = "prj";
	String METRIC_LOCATION_V1_ATTR = "location";
	String METRIC_LOCATION_V2_ATTR = LOC_ATTR;
	/**
	 * METRIC_PROJECTS_TAG and METRIC_PROJECT_TAG alias the generic project tags.
	 */
	String METRIC_PROJECTS_TAG = PROJECTS_TAG;
	String METRIC_PROJECT_TAG = PROJECT_TAG;
	/**
	 * The statistic attributes below each have a single spelling.
	 */
	String METRIC_STD_DEV_ATTR = "stddev";
	String METRIC_SUM_ATTR = "sum";
	String METRIC_AVG_ATTR = "avg";
	String METRIC_MAX_ATTR = "max";
	String METRIC_ELEM_ATTR = "elem";
	String METRIC_EXTREME_ATTR = "extr";
	String METRIC_NOI_ATTR = "noi";
	String METRIC_EXTREME_COLOR = "col";
	String METRIC_ESTIMATED_ATTR = "est";
	String METRIC_VISIBLE_ATTR = "disp";

	// CODE REVIEW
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
	String SOURCES_TAG = "Sources";
	String UNDEFINED_AUTHOR_TAG = "UndefinedAuthor";
	String UNMATCHED_PATH_TAG = "UnmatchedPath";
	/**
	 * REVIEW_AUTHOR_ATTR is "author", the same string as AUTHOR_V1_ATTR.
	 */
	String REVIEW_AUTHOR_ATTR = "author";
	String REVIEW_DATE_ATTR = "date";
	/**
	 * TASK_IS_NEW_ATTR aliases REVIEW_IS_NEW_ATTR, and CODEREVIEW_NEW_REVIEWS_ATTR repeats "new"
	 * as a separate literal.
	 */
	String REVIEW_IS_NEW_ATTR = "new";
	// initialized through methods, so the value is not a compile-time constant
	Object REVIEW_PRIORITY_ATTR = reviewPriorityAttr();
	String PERSON_IS_ACTIVE_ATTR = "active"; 
	/**
	 * Set by reviewCategoryAttr() to "category", the same string as CATEGORY_V1_ATTR. equals()
	 * between the two is true even though this field is typed Object.
	 */
	Object REVIEW_CATEGORY_ATTR = reviewCategoryAttr();
	String REVIEW_NUM_OF_SOURCES_ATTR = "num";
	/**
	 * REVIEWER_NAME_ATTR aliases AUTHOR_NAME_ATTR, which in turn aliases NAME_ATTR, so the chain
	 * resolves to "name".
	 */
	String REVIEWER_NAME_ATTR = AUTHOR_NAME_ATTR;
	String REVIEWER_STATUS_ATTR = "status";
	String TASK_IS_NEW_ATTR = REVIEW_IS_NEW_ATTR;
	/**
	 * TASK_IS_ACTIVE_ATTR aliases PERSON_IS_ACTIVE_ATTR. GOAL_ACTIVE_ATTR repeats "active" as its
	 * own literal.
	 */
	String TASK_IS_ACTIVE_ATTR = PERSON_IS_ACTIVE_ATTR;
	String TASK_IS_ISSUE_ATTR = "issue";
	String TASK_OWNER_ATTR = "owner";
	/**
	 * TASK_OWNER_ROLE_ATTR holds "role", the same value threadRoleAttr() returns.
	 */
	String TASK_OWNER_ROLE_ATTR = "role";
	String TASK_LABEL_ATTR = LABEL_ATTR;
	String ISSUES_COUNT_ATTR = "issues";
	String CODE_REVIEW_TASK_TAG = "CodeReviewTask";
	
	
	
	
	// STANDARDS
	String CODING_STANDARDS_SECTION_TAG = "CodingStandards";
	String STANDARDS_VIOLATIONS_V1_TAG = "StandardsViolations";
	String STANDARDS_VIOLATIONS_V2_TAG = "StdViols";
	String STANDARDS_VIOLATION_V1_TAG = "StandardsViolation";
	String STANDARDS_VIOLATION_V2_TAG = "StdViol";
	/**
	 * These standards tags and attributes have one spelling each.
	 */
	String DUPLICATE_VIOLATION_TAG = "DupViol";
	String NESTED_NODE_VIOLATION_TYPE_ATTR = "NvType";
	String NESTED_NODE_VIOLATION_ACTIONS_ATTR = "NvActs";
	String METRICS_VIOLATION_TAG = "MetViol";
	/**
	 * GEN_AUTHOR_V1_ATTR and GEN_AUTHOR_V2_ATTR alias this pair, so generation data uses the same
	 * "author"/"auth" names.
	 */
	String AUTHOR_V1_ATTR = "author";
	String AUTHOR_V2_ATTR = "auth";
	String PACKAGE_ATTR = "pkg";
	/**
	 * SOURCE_REVISION_ATTR and CODEREVIEW_REVIEWS_ATTR alias REVISION_ATTR, and
	 * threadRevisionAttr() returns the same "rev".
	 */
	String REVISION_ATTR = "rev";
	String REVISION_TIME_ATTR = "revTime";
	String REVISION_COMMENT_ATTR = "revComm";
	String TASK_ATTR = "task";
	String REQUIREMENT_ATTR = "req";
	String MESSAGE_V1_ATTR = "message";
	String MESSAGE_V2_ATTR = "msg";
	String SUPPRESSED_V1_ATTR = "suppressed";
	/**
	 * SUPPRESSED_V2_ATTR aliases SUPPRESSED_ATTR ("supp"). SUPPRESSED_TASKS_ATTR holds that value
	 * as its own literal.
	 */
	String SUPPRESSED_V2_ATTR = SUPPRESSED_ATTR;
	String RULE_ATTR = "rule";

	/**
	 * V1 postfixes start with a hyphen and V2 postfixes with a capital letter. Joining a prefix
	 * and postfix of the same kind gives names such as "location" + "-startline" =
	 * "location-startline" or "loc" + "Startln" = "locStartln". XML names allow the hyphen in
	 * these positions.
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
	/**
	 * RESOURCE_ATTR_V2_PREFIX has no V1 counterpart.
	 */
	String RESOURCE_ATTR_V2_PREFIX = "resFile"; 

	/**
	 * RESULT_LOCATION_TYPE_ID_ATTR and TESTED_RESOURCE_LOC_TYPE_ATTR are separate literals that
	 * both equal "locType".
	 */
	String RESULT_LOCATION_TYPE_ID_ATTR = "locType";
	String RESULT_LOCATION_OPEN_STRATEGY_ATTR = "opn";
	String URI_ATTR = "uri";

	// SOURCE RANGES
	String LOC_SOURCE_RANGE_ATTR = "Rng";
	String SYMBOL_V1_ATTR = "symbol";
	String SYMBOL_V2_ATTR = "sym";
	String LINE_NUMBER_V1_ATTR =  "line";
	String LINE_NUMBER_V2_ATTR =  "ln";
	/**
	 * END_LINE_NUMBER_V2_ATTR exists only in the short spelling.
	 */
	String END_LINE_NUMBER_V2_ATTR = "eln";

	// SUPPRESSIONS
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
	/**
	 * SUPPR_LINE_ATTR has a single spelling.
	 */
	String SUPPR_LINE_ATTR = "suppLine";
	String SUPPR_AUTHOR_V1_ATTR = "suppr_author";
	String SUPPR_AUTHOR_V2_ATTR = "suppAuth";

	String CODING_STANDARDS_PROJECTS_TAG = PROJECTS_TAG;
	String CODING_STANDARDS_PROJECT_TAG = PROJECT_TAG;
	/**
	 * CS_PROJECT_NAME_ATTR aliases NAME_ATTR.
	 */
	String CS_PROJECT_NAME_ATTR = NAME_ATTR; 
	/**
	 * The FA_SUPPR_ERRORS_NUM_*, FA_TOTAL_ERRORS_NUM_* and FA_CHECKED_FILES_* pairs repeat these
	 * strings in the flow analysis section.
	 */
	String CS_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
	String CS_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
	String CS_QFIX_ERRORS_NUM_V1_ATTR = "qfix_errors";
	String CS_QFIX_ERRORS_NUM_V2_ATTR = "qfixErrs";
	String CS_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
	String CS_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";
	/**
	 * CS_TOTAL_FILES_* hold the same strings as TOTAL_FILES_* in the scope section without
	 * aliasing them.
	 */
	String CS_TOTAL_FILES_V1_ATTR = "total_files";
	String CS_TOTAL_FILES_V2_ATTR = "totFiles";
	String CS_CHECKED_FILES_V1_ATTR = "checked_files";
	String CS_CHECKED_FILES_V2_ATTR = "checkedFiles";
	String CS_TOTAL_LINES_V1_ATTR = "total_lines";
	String CS_TOTAL_LINES_V2_ATTR = "totLns";
	String CS_CHECKED_LINES_V1_ATTR = "checked_lines";
	String CS_CHECKED_LINES_V2_ATTR = "checkedLns";

	/**
	 * The bd attributes have a single spelling.
	 */
	String BD_CHECKED_FILES_ATTR = "bdCheckedFiles";
	String BD_TOTAL_FILES_ATTR = "bdTotalFiles";

	// ALL RULES
	String RULES_TAG = "Rules";
	/** helper element which groups list of rules */
	String RULES_LIST_TAG = "RulesList";
	/** helper element which lists categories that appear in the rules list */
	String CATEGORIES_LIST_TAG = "CategoriesList";
	String RULE_TAG = "Rule";
	/**
	 * RULE_CAT_ID_ATTR holds "cat", the same value as CATEGORY_V2_ATTR and threadCategoryAttr().
	 */
	String RULE_CAT_ID_ATTR = "cat";
	String RULE_DESC_ATTR = DESC_ATTR;
	String RULE_ID_ATTR = ID_ATTR;
	String RULE_QFIX_ATTR = "qfix";
	/**
	 * RULE_SEVERITY_ATTR and SEVERITY_ATTR both hold "sev".
	 */
	String RULE_SEVERITY_ATTR = "sev"; 

	String RULES_CATEGORY_TAG = "Category";
	/**
	 * CATEGORY_ID_ATTR aliases NAME_ATTR, so a category's id attribute is "name", not "id".
	 */
	String CATEGORY_ID_ATTR = NAME_ATTR;
	String CATEGORY_DESC_ATTR = DESC_ATTR;
	String CATEGORY_TOTAL_RULES_COUNT_ATTR = TOTAL_ATTR;
	/** list of all severities */
	String SEVERITY_LIST_TAG = "SeverityList";
	String SEVERITY_TAG = "Severity";
	/**
	 * SEVERITY_ID_ATTR aliases ID_ATTR.
	 */
	String SEVERITY_ID_ATTR = ID_ATTR;


	// Distribution & history statistics
	String DISTR_TOTAL_ATTR = "total";
	/**
	 * These distribution attributes share no alias link with the history group.
	 */
	String DISTR_AUTHORS_TOTAL_ATTR = "authTot";
	String DISTR_AUTHORS_URGENT_ATTR = "authUrg";
	String DISTR_STATS_TAG = "Stats";
	/**
	 * SUPPRESSED_TASKS_ATTR equals SUPPRESSED_ATTR by value only.
	 */
	String SUPPRESSED_TASKS_ATTR = "supp";
	
	// tested files
	String TESTED_RESOURCE_LOC_ATTR = LOC_ATTR;
	/**
	 * TESTED_RESOURCE_LOC_ATTR aliases LOC_ATTR.
	 */
	String TESTED_RESOURCE_LOC_TYPE_ATTR = "locType";
	
	// TESTED FILES
	String TESTED_FILES_DETAILS_TAG = "TestedFilesDetails";
	String TESTED_FILES_PROJECT_TAG = PROJECT_TAG;
	String TESTED_FILES_TOTAL_TAG = TOTAL_TAG;
	/**
	 * TESTED_FILES_RES_TAG and CODEREVIEW_RESOURCE_TAG both hold "Res".
	 */
	String TESTED_FILES_RES_TAG = "Res";
	
	// EXECUTED TESTS
	String EXECUTED_TESTS_DETAILS_TAG = "ExecutedTestsDetails";
	String EXECUTED_TESTS_PROJECT_TAG = PROJECT_TAG;
	String EXECUTED_TESTS_TOTAL_TAG = TOTAL_TAG;
	String TEST_INFO_TAG = "Test";
	String TEST_SUITE_INFO_TAG = "TestSuite";
	
	/**
	 * The test status values equal FAIL_ATTRIBUTE, ERROR_ATTRIBUTE and PASS_ATTRIBUTE ("fail",
	 * "err", "pass"), and three of them also equal the EXEC_PROJ_* counts.
	 */
	String TEST_FAIL_STATUS_ATTR = "fail";
	/** error status */
	String TEST_ERROR_STATUS_ATTR = "err"; 
	String TEST_CHANGE_STATUS_ATTR = "change";  
	String TEST_PASS_STATUS_ATTR = "pass";
	String TEST_CHANGE_PASS_STATUS_ATTR = "changePass";
	String TEST_AUTH_FAIL_STATUS_ATTR = "authFail"; 
	String TEST_AUTH_ERROR_STATUS_ATTR = "authErr";
	String TEST_AUTH_CHANGE_STATUS_ATTR = "authChange";
	
	/**
	 * TEST_EXEC_TIME_ATTR equals TIME_ATTR, "time".
	 */
	String TEST_EXEC_TIME_ATTR = "time";
	String TEST_TOTAL = "total";
	String TEST_CHANGE_TOTAL = "changeTotal";
	String TEST_ASSOCIATIONS_TAG = "assoc";
	String TEST_COMMENT_ATTR = "comment";
	/**
	 * TEST_ID_ATTR and TEST_NAME_ATTR alias the generic id and name attributes.
	 */
	String TEST_ID_ATTR = ID_ATTR;
	String ROOT_TEST_ATTR = "root";
	String TEST_NAME_ATTR = NAME_ATTR;
	/**
	 * TEST_TOOL_ATTR and TOOL_ATTR are separate literals that both hold "tool".
	 */
	String TEST_TOOL_ATTR = "tool";
	
	// test execution violations
	String EXECUTION_SECTION_V1_TAG = "Execution";
	String EXECUTION_SECTION_V2_TAG = "Exec";
	String EXECUTION_VIOLATIONS_V1_TAG = "ExecutionViolations";
	String EXECUTION_VIOLATIONS_V2_TAG = "ExecViols";
	String EXECUTION_VIOLATION_V1_TAG = "ExecutionViolation";
	String EXECUTION_VIOLATION_V2_TAG = "ExecViol";
	/** test name */
	String TEST_NAME_V1_ATTR = "test_name";
	/**
	 * TEST_NAME_V2_ATTR ("testName") differs from TEST_NAME_ATTR, which aliases NAME_ATTR.
	 */
	String TEST_NAME_V2_ATTR = "testName"; 
	/** test id */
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
	/**
	 * EXEC_ERRORS_CATEGORY_V1_ATTR and EXEC_ERRORS_CATEGORY_V2_ATTR alias this pair.
	 */
	String CATEGORY_V1_ATTR = "category";
	String CATEGORY_V2_ATTR = "cat";
	String TOOL_ATTR = "tool";
	String COMPARISON_FAILURE_V1_ATTR = "comparison_fail";
	String COMPARISON_FAILURE_V2_ATTR = "comparFail";
	String POSSIBLE_SETUP_PROBLEM_V1_ATTR = "setup_problem";
	String POSSIBLE_SETUP_PROBLEM_V2_ATTR = "setupProblem";
	String IS_WHITE_BOX_V1_ATTR = "is_white_box";
	String IS_WHITE_BOX_V2_ATTR = "whiteBox";
	/**
	 * These attribute names equal THROWABLE_TOP_V1_TAG and THROWABLE_TOP_V2_TAG, so an attribute
	 * and an element can share the name "Thr".
	 */
	String EXECUTION_THROWABLE_V1_ATTR = "Throwable";
	String EXECUTION_THROWABLE_V2_ATTR = "Thr";
	String EXECUTION_TEST_CASE_ID_V1_ATTR = "test_case_id";
	String EXECUTION_TEST_CASE_ID_V2_ATTR = "testCaseId";
	String EXECUTION_TEST_CASE_ORIGINATOR_V1_ATTR = "tc_orig";
	String EXECUTION_TEST_CASE_ORIGINATOR_V2_ATTR = "testCaseOrig";
	/**
	 * EXECUTION_DS_ITERATION has a single spelling.
	 */
	String EXECUTION_DS_ITERATION = "DSIteration";
	String EXECUTION_CATEGORIES_TAG = "Categories";
	String EXECUTION_CATEGORY_TAG = "Category";
	/**
	 * EXECUTION_CATEGORY_TAG repeats "Category", as RULES_CATEGORY_TAG and HISTORY_CATEGORY_TAG
	 * do.
	 */
	String EXECUTION_SUBCATEGORY_TAG = "SubCategory"; 
	/** sub category short value which is added as suffix to category name */
	String EXECUTION_SUBCATEGORY_SHORT_NAME_ATTR = "short";
	/** label which is used for first executed category grouping */
	String EXECUTION_CATEGORY_LABEL_LINE0_ATTR = "label0";
	/** label which is used for second executed category grouping */
	String EXECUTION_CATEGORY_LABEL_LINE1_ATTR = "label1";
	String EXECUTION_SUMMARY_TAG = "Summary";
	/** total statistics for test execution summary */
	String EXEC_TOTAL_STATS_TAG = TOTAL_TAG;
	/** list of categories violations count statistics */
	String EXEC_CATEGORY_ERRORS_TAG = "CategoryErrors";
	String EXEC_SUBCATEGORY_ERRORS_TAG = "SubCategoryErrors";
	/**
	 * Unlike the category lists, the subcategory and type error tags have no doc comment, but they
	 * follow the same "...Errors" naming.
	 */
	String EXEC_TYPE_ERRORS_TAG = "TypeErrors";
	/** projects test execution statistics */
	String EXEC_PROJECTS_STATS_TAG = PROJECTS_TAG; 
	/**
	 * EXEC_PROJECTS_STATS_TAG and EXEC_PROJECT_STATS_TAG alias the generic project tags.
	 */
	String EXEC_PROJECT_STATS_TAG = PROJECT_TAG; 
	/** list of different type of errors for project */
	String EXEC_PROJECT_ERRORS_TAG = "ProjectErrors";
	String EXEC_ERRORS_CATEGORY_V1_ATTR = CATEGORY_V1_ATTR;
	String EXEC_ERRORS_CATEGORY_V2_ATTR = CATEGORY_V2_ATTR;
	/**
	 * The error breakdown attributes below have a single spelling each.
	 */
	String EXEC_ERRORS_SUBCATEGORY_ATTR = "subCat";
	String EXEC_ERRORS_TYPE_ATTR = "type";
	String EXEC_ERRORS_COUNT_ATTR = "count";
	String EXEC_AUTHORS_ERRORS_COUNT_ATTR = "authCount";
	String EXEC_AUTHORS_URGENT_ERRORS_COUNT_ATTR = "authUrgCount";
	String EXEC_TYPE_NAME_ATTR = NAME_ATTR;
	/**
	 * EXEC_TYPE_NAME_ATTR and EXEC_PROJECT_NAME_ATTR both alias NAME_ATTR.
	 */
	String EXEC_PROJECT_NAME_ATTR = NAME_ATTR;
	/**
	 * This pair holds the same "test_cases"/"testCases" as
	 * GEN_TEST_CASES_V1_ATTR/GEN_TEST_CASES_V2_ATTR.
	 */
	String EXEC_PROJ_TEST_CASES_COUNT_V1_ATTR = "test_cases";
	String EXEC_PROJ_TEST_CASES_COUNT_V2_ATTR = "testCases";
	/**
	 * These count attributes reuse the test status strings "pass", "fail" and "err".
	 */
	String EXEC_PROJ_PASSED_TEST_CASES_ATTR = "pass";
	String EXEC_PROJ_FAILED_TEST_CASES_ATTR = "fail";
	String EXEC_PROJ_ERROR_TEST_CASES_ATTR = "err";
	/**
	 * EXEC_PROJ_CHANGED_TEST_CASES_ATTR is "changed", while TEST_CHANGE_STATUS_ATTR is "change".
	 */
	String EXEC_PROJ_CHANGED_TEST_CASES_ATTR = "changed";
	// test execution coverage
	String EXECUTION_COVERAGE_SECTION_TAG = "Coverage";
	String SYMBOLS_COVERAGE_TAG = "SymCvg";
	String RESOURCES_COVERAGE_TAG = "ResCvg";
	String EXEC_CVG_INFO_TAG = "CvgInfo";
	/**
	 * EXEC_CVG_INFO_NAME_ATTR aliases NAME_ATTR.
	 */
	String EXEC_CVG_INFO_NAME_ATTR = NAME_ATTR;
	String EXEC_CVG_PRT_V1_ATTR = "cvg_prt";
	String EXEC_CVG_PRT_V2_ATTR = "cvgPrt";
	String EXEC_CVG_COVERED_LINES_V1_ATTR = "covered_lines";
	String EXEC_CVG_COVERED_LINES_V2_ATTR = "covLns";
	String EXEC_CVG_TOTAL_LINES_V1_ATTR = "total_lines";
	String EXEC_CVG_TOTAL_LINES_V2_ATTR = "totLns";
	String EXEC_COVERAGE_FILES_TAG = "Files";
	/**
	 * EXEC_COVERAGE_FILE_TAG aliases FILE_TAG.
	 */
	String EXEC_COVERAGE_FILE_TAG = FILE_TAG;
	String EXEC_COVERAGE_FILE_LINES_TAG = "Lines";
	String EXEC_COVERAGE_FILE_LINE_TAG = "Ln";
	/**
	 * FILE_COVERAGE_INFO_TAG aliases EXEC_CVG_INFO_TAG, so both are "CvgInfo".
	 */
	String FILE_COVERAGE_INFO_TAG = EXEC_CVG_INFO_TAG;
	String FILE_COVERAGE_INFO_LINES_TAG = "LnNums";
	String FILE_COVERAGE_INFO_VALUES_TAG = "Vals";
	
	/**
	 * EXEC_CVG_FILE_LOCATION_ATTR aliases LOC_ATTR.
	 */
	String EXEC_CVG_FILE_LOCATION_ATTR = LOC_ATTR;
	String EXEC_CVG_FILE_MODEL_ELEMENT_ID = "elemId";
	
	
	
	// test generation
	String GENERATION_SECTION_TAG = "Generation";
	/**
	 * GENERATION_PROJECTS_TAG aliases PROJECTS_TAG, and GEN_PROJECT_ATTR aliases PROJECT_ATTR.
	 */
	String GENERATION_PROJECTS_TAG = PROJECTS_TAG;
	String GENERATION_DATA_TAG = "GenerationInformations";
	String GENERATION_PROJECT_INFO_TAG = "GenerationProjectInfo";
	String GEN_PROJECT_ATTR = PROJECT_ATTR;
	String GEN_FILES_CHECKED_V1_ATTR = "files_checked";
	String GEN_FILES_CHECKED_V2_ATTR = "filesChecked";
	/** files containing test cases */
	String GEN_FILES_SKIPPED_AS_TESTS_V1_ATTR = "files_skipped_as_tests";
	String GEN_FILES_SKIPPED_AS_TESTS_V2_ATTR = "filesSkippedAsTests";
	/** files with up to date test cases */
	String GEN_FILES_SKIPPED_WITH_CURR_TESTS_V1_ATTR = "files_skipped_with_current_tests";
	String GEN_FILES_SKIPPED_WITH_CURR_TESTS_V2_ATTR = "filesSkippedWithCurrentTests";
	/** files with old test cases that were not updated */
	String GEN_FILES_SKIPPED_WITH_OLD_TESTS_V1_ATTR = "files_skipped_with_old_tests";
	String GEN_FILES_SKIPPED_WITH_OLD_TESTS_V2_ATTR = "filesSkippedWithOldTests";
	/** files which has no test cases */
	String GEN_FILES_SKIPPED_WITHOUT_TESTS_V1_ATTR = "files_skipped_without_tests";
	String GEN_FILES_SKIPPED_WITHOUT_TESTS_V2_ATTR = "filesSkippedWithoutTests";
	String GEN_TEST_CASES_V1_ATTR = "test_cases";
	String GEN_TEST_CASES_V2_ATTR = "testCases";
	String GEN_TEST_CLASSES_V1_ATTR = "test_classes";
	String GEN_TEST_CLASSES_V2_ATTR = "testCls";
	String GENERATION_INFO_TAG = "GenerationInfo";
	String GEN_TEST_CASE_NAME_TAG = "TestCase";
	/**
	 * The tested-type pair aliases TESTED_TYPE_ID_*, while the unit-test-type pair repeats
	 * UNIT_TEST_TYPE_ID_* as separate literals of equal value.
	 */
	String GEN_TESTED_TYPE_V1_ATTR = TESTED_TYPE_ID_V1_ATTR;
	String GEN_TESTED_TYPE_V2_ATTR = TESTED_TYPE_ID_V2_ATTR;
	String GEN_UNIT_TEST_TYPE_V1_ATTR = "unit_test_type";
	String GEN_UNIT_TEST_TYPE_V2_ATTR = "unitTestType";
	String GEN_AUTHOR_V1_ATTR = AUTHOR_V1_ATTR;
	String GEN_AUTHOR_V2_ATTR = AUTHOR_V2_ATTR;
		
	// FLOW ANALYSIS VIOLATIONS
	String FLOW_ANALYSIS_SECTION_TAG = "FlowAnalysis";
	String FLOW_ANALYSIS_VIOLATIONS_V1_TAG = "FlowAnalysisViolations";
	String FLOW_ANALYSIS_VIOLATIONS_V2_TAG = "FlowViols";
	String FLOW_ANALYSIS_VIOLATION_V1_TAG = "FlowAnalysisViolation";
	/**
	 * Flow analysis tags follow the same long/short split, e.g. "FlowAnalysisViolation" and
	 * "FlowViol".
	 */
	String FLOW_ANALYSIS_VIOLATION_V2_TAG = "FlowViol";
	String FIRST_ELEMENT_SOURCE_RANGE_V1_TAG = "FirstElementSourceRange";
	String FIRST_ELEMENT_SOURCE_RANGE_V2_TAG = "FirstElSrcRng";
	String VIOLATION_DESCR_V1_DUMPS = "ViolationDescriptorsDumps";
	String VIOLATION_DESCR_V2_DUMPS = "DescrDmps";
	String PATH_DUMP_V1_TAG = "PathDump";
	String PATH_DUMP_V2_TAG = "Dmp";
	String VIOLATION_ID_V1_ATTR = "violationId";
	String VIOLATION_ID_V2_ATTR = "violId";
	
	// FLOW ANALYSIS HTML REPORT DATA
	String HTML_ATTR = "html";
	/**
	 * FA_TAG_ID aliases ID_ATTR.
	 */
	String FA_TAG_ID = ID_ATTR;
	String FA_TAG_RULE_ID = "ruleId";

	/**
	 * Each rule message pair ends in "Message" for V1 and "Msg" for V2. FA_TAG_RULE_TITLE and
	 * FA_TAG_RULE_SUB_CATEGORY_KEY have a single spelling.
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

	/** flow analysis session data */	
	String FLOW_ANALYSIS_PROJECTS_TAG = PROJECTS_TAG;
	/**
	 * FLOW_ANALYSIS_PROJECT_TAG and FA_PROJECT_NAME_ATTR alias the generic project tag and name
	 * attribute.
	 */
	String FLOW_ANALYSIS_PROJECT_TAG = PROJECT_TAG;
	String FA_PROJECT_NAME_ATTR = NAME_ATTR;
	String FA_SUPPR_ERRORS_NUM_V1_ATTR = "suppr_errors";
	String FA_SUPPR_ERRORS_NUM_V2_ATTR = "suppErrs";
	String FA_TOTAL_ERRORS_NUM_V1_ATTR = "total_errors";
	String FA_TOTAL_ERRORS_NUM_V2_ATTR = "totErrs";
	String FA_CHECKED_FILES_V1_ATTR = "checked_files";
	String FA_CHECKED_FILES_V2_ATTR = "checkedFiles";

	// GOALS
	String GOALS_TAG = "Goals";
	String GOAL_TAG = "Goal";
	String GOAL_ID_ATTR = ID_ATTR;
	/**
	 * GOAL_HASHCODE_ATTR holds "hash", as do RESOURCE_HASH_ATTR and LOCATION_HASH_POSTFIX.
	 */
	String GOAL_HASHCODE_ATTR = "hash";
	/**
	 * GOAL_TASKS_ATTR and TASKS_ATTRIBUTE both hold "tsks".
	 */
	String GOAL_TASKS_ATTR = "tsks";
	String GOAL_ACTIVE_ATTR = "active";
	String GOAL_NAME_ATTR = NAME_ATTR;
	String GOAL_DATE_ATTR = "date";
	String GOAL_HAPPY_ATTR = "happy";
	/**
	 * Only the "only happy" goal flag has a V1/V2 pair; the other goal attributes have one
	 * spelling.
	 */
	String GOAL_ONLY_HAPPY_V1_ATTR = "only_happy";
	String GOAL_ONLY_HAPPY_V2_ATTR = "onlyHappy";
	String GOAL_TYPE_ATTR = "type";
	String GOAL_MODE_ATTR = "mode";	
	
	// coding standards extra attributes
	String STANDARDS_EXTRA_ATTRIBUTES_V1 = "CodingStandards.ExtraAttributes";
	/**
	 * The V1 value contains a period, which XML names permit, so it can serve as an element or
	 * attribute name unchanged.
	 */
	String STANDARDS_EXTRA_ATTRIBUTES_V2 = "extAttr"; 

	/** hash suffix for locations */
	String LOCATION_HASH_POSTFIX = "hash";  

	/**
	 * RANGE_HASH_ATTR has a single spelling.
	 */
	String RANGE_HASH_ATTR = "sourceRngHash";

	/** parent element for violation ids proved by original */
	String PROVED_BY_VIOLATIONS = "ProvedByViols";

	String MERGEPOINT_TAG = "mergePnt";
	/**
	 * MERGEPOINT_ID_ATTR aliases ID_ATTR.
	 */
	String MERGEPOINT_ID_ATTR = ID_ATTR;    
	
	// RESULTS SESSION DETAILS	
	String SESSION_DETAILS_ROOT_TAG = "ResultsSessionDetails";

	// generic merge points for data in results session details
	String MERGEPOINT_ID_COVERAGE_DETAILS = "cvgFileDetails";
	/**
	 * The merge point ids in this group and MERGEPOINT_ID_CODEREVIEW_DETAILS are distinct strings,
	 * so no two of them compare equal.
	 */
	String MERGEPOINT_ID_EXECUTION_HISTORY = "historyExecution";
	String MERGEPOINT_ID_FUNCTIONAL_HISTORY = "historyFunctional";
	String MERGEPOINT_ID_COVERAGE_HISTORY = "historyCoverage";
	String MERGEPOINT_ID_STANDARDS_HISTORY = "historyStandards";
	String MERGEPOINT_ID_GOALS_HISTORY = "historyGoals";
	String MERGEPOINT_ID_STATISTICS_HISTORY = "historyStatistics";
	String MERGEPOINT_ID_LOCATIONS_DETAILS = "locationsDetails";
	String MERGEPOINT_ID_TESTED_FILES_DETAILS = "testedFilesDetails";
	String MERGEPOINT_ID_EXECUTED_TESTS_DETAILS = "executedTestsDetails";
	String MERGEPOINT_ID_METRICS = "metrics";
	String MERGEPOINT_ID_FA_DETAILS = "faDetails";
	String MERGEPOINT_ID_CS_VIOLATIONS = "csViolations";
	String MERGEPOINT_ID_EXEC_VIOLATIONS = "execViolations";
	String MERGEPOINT_ID_FUNC_VIOLATIONS = "funcViolations";
	
	/** element contains html dump for FA rule for <id> element */
	String FA_HTML_DUMP_VALUE_ATTR = VALUE_V1_PREFIX;
	/**
	 * FA_HTML_DUMP_ID_ATTR is a separate name from FA_TAG_ID, so a dump's id and a rule entry's id
	 * do not share an attribute name.
	 */
	String FA_HTML_DUMP_ID_ATTR = "dumpId";

	String FA_HTML_DUMP_TAG = "HtmlDump";
	String FA_HTML_DETAILS_TAG = "FADetails";
	
	// functional tests detailed results & change advisor
	String FUNCTIONAL_TESTS_SECTION_TAG = "FunctionalTests";
	String FUNCTIONAL_VIOLATIONS_TAG = "FuncViols";
	String FUNCTIONAL_VIOLATION_TAG = "FuncViol";
	String FUNCTIONAL_SUB_CATEGORY_ATTR = "functionalSubCategoryKey";
	/**
	 * FUNCTIONAL_TASK_TYPE_ATTR aliases TASK_TYPE_ATTR.
	 */
	String FUNCTIONAL_TASK_TYPE_ATTR = TASK_TYPE_ATTR;
	
	String FUNCTIONAL_RESULTS_DETAILS_TAG = "FunctionalResultsDetails";
	String FUNCTIONAL_TEST_RESULT_TAG = "DetailedTestResult";
	String FUNCTIONAL_TESTS_ITERATION_TAG = "Iteration";
	/**
	 * FUNCTIONAL_ITERATION_ID_ATTR aliases ID_ATTR.
	 */
	String FUNCTIONAL_ITERATION_ID_ATTR = ID_ATTR;
	String FUNCTIONAL_ITERATION_REQUEST_ATTR = "request";
	String FUNCTIONAL_ITERATION_RESPONSE_ATTR = "response";
	String FUNCTIONAL_ITERATION_EXECTIME_ATTR = "execTime"; 
	String FUNCTIONAL_TEST_SCREENSHOT_TAG = "Screenshot";
	/**
	 * These screenshot attributes use bare names, unlike SCREENSHOT_URL_ATTR and the related
	 * "screenshot..." attributes.
	 */
	String FUNCTIONAL_TEST_SCREENSHOT_URL_ATTR = "url";
	String FUNCTIONAL_TEST_SCREENSHOT_WIDTH_ATTR = "width";
	String FUNCTIONAL_TEST_SCREENSHOT_HEIGHT_ATTR = "height";
	String FUNCTIONAL_TEST_SCREENSHOT_ITERATION_ATTR = "iteration";
	String FUNCTIONAL_TEST_ID_ATTR = "testCaseId";
	String FUNCTIONAL_CHANGE_ADVISOR_SECTION_TAG = "ChangeAdvisor";
	String FUNCTIONAL_CHANGE_IMPACTS_TAG = "ChangeImpacts";
	String FUNCTIONAL_CHANGE_IMPACT_TAG = "ChangeImpact";
	
	String TCDETAIL_TAG = "TestCaseDetail";
	String TCDETAIL_DSTC_TAG = "DsTestCase";
	String TCDETAIL_TXT_ATTR = "txt";
	/**
	 * TCDETAIL_TYPE_ATTR, EXEC_ERRORS_TYPE_ATTR and GOAL_TYPE_ATTR all hold "type".
	 */
	String TCDETAIL_TYPE_ATTR = "type";
	String TCDETAIL_TYPE_STATIC = "static";
	String TCDETAIL_TYPE_DYNAMIC = "dynamic";

	/**
	 * STATISTICS_SECTION_TAG has a single spelling.
	 */
	String STATISTICS_SECTION_TAG = "Statistics";

    // Insure analysis
    String INSURE_SECTION_TAG = "InsureAnalysis";
    String INSURE_VIOLATIONS_TAG = "InsureViols";
    String INSURE_VIOLATION_TAG = "InsureViol";
    /**
     * The attributes in this group have a single spelling each.
     */
    String INSURE_CATEGORY_ID_ATTR = "insureCatId";
    String INSURE_ERROR_TYPE_ID_ATTR = "errTypeId";
    String INSURE_LEAK_BYTES_ATTR = "lBytes";
    String INSURE_LEAK_CHUNKS_ATTR = "lChunks";
    String INSURE_ERROR_TYPE_NAME_ATTR = "errTypeName";
    String INSURE_PID_ATTR = "pid";
    String INSURE_APP_MONITORING = "iaAppMonitoring";
    
    // tasks, coverage, leaks
	String TASKS_ATTRIBUTE = "tsks";
	String SUBCATEGORIES_ATTRIBUTE = "subCtgrs";
	String GOALS_ATTRIBUTE = "goals";
    /**
     * FAIL_ATTRIBUTE, ERROR_ATTRIBUTE and PASS_ATTRIBUTE equal the test status attributes by
     * value.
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
    /** coverage fields */
    String COVERED_LINES_ATTRIBUTE = "cvdLn";
    /**
     * COVERED_LINES_ATTRIBUTE ("cvdLn") and TOTAL_LINES_ATTRIBUTE ("totLn") differ from
     * EXEC_CVG_COVERED_LINES_V2_ATTR ("covLns") and EXEC_CVG_TOTAL_LINES_V2_ATTR ("totLns").
     */
    String TOTAL_LINES_ATTRIBUTE = "totLn";
    String TOTALS_ATTRIBUTE = "tots";
    String NUMS_ATTRIBUTE = "nums";
    String IDS_ATTRIBUTE = "ids";
    
    String INSURE_ERROR_FULL_TYPE = "ftype";
    String INSURE_RULE_DESC_NAME_ATTR = "rdesc";
    String INSURE_QUICKFIX_DATA = "iqfd";

    /**
     * Kept apart from the other merge point ids but distinct from all of them.
     */
    String MERGEPOINT_ID_CODEREVIEW_DETAILS = "codeReviewDetails";

    // Associations
    String ASSOCIATION_URLS_TAG = "AssocUrls";
    String ASSOCIATION_URL_TAG = "Url";
    /**
     * URL_ID_ATTR and ASSOC_ID_ATTR both alias ID_ATTR.
     */
    String URL_ID_ATTR = ID_ATTR;
    String URL_ATTR = "url";
    String ASSOC_ID_ATTR = ID_ATTR;
    /**
     * ASSOC_TYPE_ATTR is "tag", while TYPE_TAG is "Tag". XML names are case-sensitive, so the
     * attribute and the element name differ.
     */
    String ASSOC_TYPE_ATTR = "tag";
    String ASSOC_URLTEMPLATE_ID_ATTR = "templ";
    
    String TYPE_TAG = "Tag";
    /**
     * TAG_ATTR aliases NAME_ATTR.
     */
    String TAG_ATTR = NAME_ATTR;
    String TAG_DISPLAY_ATTR = "disp";

    // initialized through methods, so the values are not compile-time constants
    Object THR_CATEGORY_ATTR = threadCategoryAttr();
    /**
     * Each of these Object fields is set once, during interface initialization, from the matching
     * method below. Their values equal other constants ("cat", "rev", "path", "id", "sev", "role",
     * "status", "user", "date") without aliasing them.
     */
    Object THR_REVISION_ATTR = threadRevisionAttr();
    Object THR_PATH_ATTR = threadPathAttr();
    Object THR_ID_ATTR = threadIdAttr();
    Object THR_SEVERITY_ATTR = threadSeverityAttr();
    Object THR_ROLE_ATTR = threadRoleAttr();
    Object THR_STATUS_ATTR = threadStatusAttr();
    Object THR_USER_ATTR = threadUserAttr();
    Object THR_DATE_ATTR = threadDateAttr();

    /**
     * THREAD_TAG is "Thr", the same value as THROWABLE_TOP_V2_TAG.
     */
    String THREAD_ELEMENT_TAG = "ThrEl";
    String THREAD_TAG = "Thr";
    String THREAD_ELEMENT_COMMENT_TAG = "Comment";
    /**
     * SOURCE_REVISION_ATTR aliases REVISION_ATTR.
     */
    String SOURCE_REVISION_ATTR = REVISION_ATTR;

    // CodeReview Details
    String CODEREVIEW_DETAILS_TAG = "CodeReviewDetails";
    String CODEREVIEW_PROJECT_TAG = "Project";
    String CODEREVIEW_RESOURCE_TAG = "Res";
    String CODEREVIEW_ISSUES_ATTR = "issues";
    /**
     * CODEREVIEW_REVIEWS_ATTR aliases REVISION_ATTR, so its value is "rev".
     */
    String CODEREVIEW_REVIEWS_ATTR = REVISION_ATTR;
    String CODEREVIEW_NEW_REVIEWS_ATTR = "new";
    /**
     * CODEREVIEW_PATH_ATTR aliases PATH_ATTR.
     */
    String CODEREVIEW_PATH_ATTR = PATH_ATTR;
    String CODEREVIEW_TOTAL_TAG = "Total";

    /**
     * Static interface method, implicitly public, that returns a string literal typed as Object.
     * The REVIEW_PRIORITY_ATTR initializer calls it once; any further calls return the same
     * interned literal.
     */
    static Object reviewPriorityAttr() {
        return "priority";
    }

    /**
     * Supplies REVIEW_CATEGORY_ATTR.
     */
    static Object reviewCategoryAttr() {
        return "category";
    }

    /**
     * This method and the eight that follow each supply one THR_* field with a fixed literal. None
     * reads any other constant in this interface.
     */
    static Object threadCategoryAttr() {
        return "cat";
    }

    /**
     * Returns "rev", equal by value to REVISION_ATTR.
     */
    static Object threadRevisionAttr() {
        return "rev";
    }

    static Object threadPathAttr() {
        return "path";
    }

    /**
     * Returns "id", equal by value to ID_ATTR.
     */
    static Object threadIdAttr() {
        return "id";
    }

    static Object threadSeverityAttr() {
        return "sev";
    }

    static Object threadRoleAttr() {
        return "role";
    }

    static Object threadStatusAttr() {
        return "status";
    }

    static Object threadUserAttr() {
        return "user";
    }

    /**
     * Supplies THR_DATE_ATTR. The value "date" equals REVIEW_DATE_ATTR and GOAL_DATE_ATTR.
     */
    static Object threadDateAttr() {
        return "date";
    }
}
