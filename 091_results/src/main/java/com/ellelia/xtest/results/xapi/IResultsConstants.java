/*
 * Collects shared constants for the results module: icon file names, extension point names with
 * the attribute names used to read their elements, preference keys and defaults, result type ids
 * and a location type id. Every field in an interface is implicitly public, static and final, so
 * the ones declared without final are constants too. As compile-time constants their values are
 * copied into the code that uses them, so changing one requires recompiling its users.
 */
package com.ellelia.xtest.results.xapi;

public interface IResultsConstants {

	/**
	 * Each icon name includes its file extension, and the names mix png and gif files, so a lookup
	 * must use the exact name given here.
	 */
	public static String LOCATION_ICON_NAME = "location.png"; //$NON-NLS-1$
	public static String USER_ICON_NAME = "user.png"; //$NON-NLS-1$
	public static String TIME_ICON_NAME = "time.png"; //$NON-NLS-1$
	public static String REQUIREMENT_ICON_NAME = "requirement.gif"; //$NON-NLS-1$
	public static String COMMENT_ICON_NAME = "comment.png"; //$NON-NLS-1$
	public static String ASSIGN_ICON_NAME = "assign.gif"; //$NON-NLS-1$
	public static String SUPPRESS_ICON_NAME = "suppress.png"; //$NON-NLS-1$
	public static String CATEGORY_ICON_NAME = "category.png"; //$NON-NLS-1$
	public static String SUBCATEGORY_ICON_NAME = "subcategory.png"; //$NON-NLS-1$
	public static String SEVERITY_ICON_NAME = "severity.png"; //$NON-NLS-1$

	/**
	 * Task icon names; this group also mixes formats, for example "insure_task.gif" next to
	 * "static_task.png".
	 */
	public static String STATIC_TASK_ICON_NAME = "static_task.png"; //$NON-NLS-1$
	public static String STATIC_QFIX_TASK_ICON_NAME = "static_qfix_task.png"; //$NON-NLS-1$
	public static String INSURE_TASK_ICON_NAME = "insure_task.gif"; //$NON-NLS-1$
	public static String EXEC_TASK_ICON_NAME = "exec_task.png"; //$NON-NLS-1$
	public static String CODE_REVIEW_TASK_ICON_NAME = "codereview_task.gif"; //$NON-NLS-1$
	public static String QUALITY_TASK_ICON_NAME = "quality_task.png"; //$NON-NLS-1$
	public static String MIXED_TASKS_ICON_NAME = "mixed_task.png"; //$NON-NLS-1$
	public static String CHANGE_IMPACT_TASK_ICON_NAME = "change_impact.png"; //$NON-NLS-1$
	
	/**
	 * The stack trace icon names in this group all refer to gif files.
	 */
	public static String STACK_TRACE_ICON_NAME = "stack_trace.gif"; //$NON-NLS-1$
	public static String STACK_TRACE_TEST_ICON_NAME = "stack_trace_test.gif"; //$NON-NLS-1$
	public static String STACK_FRAME_ICON_NAME = "stack_frame_ec.gif"; //$NON-NLS-1$
	public static String STACK_TRACE_METHOD_ICON_NAME = "stack_trace_method.gif"; //$NON-NLS-1$
	public static String STACK_TRACE_END_ICON_NAME = "stack_trace_end.gif"; //$NON-NLS-1$

	/**
	 * Two quick-fix icon names; the second differs only by the "_warn" suffix.
	 */
	public static String QFIX_ICON_NAME = "qfix.png"; //$NON-NLS-1$
	public static String QFIX_WARN_ICON_NAME = "qfix_warn.png"; //$NON-NLS-1$

	/**
	 * Arrow icons come in pairs for each direction: a plain name and a name ending in "_elem" for
	 * sub items.
	 */
	public static String DOWN_ARROW_ICON_NAME = "down_arrow.gif"; //$NON-NLS-1$
	public static String UP_ARROW_ICON_NAME = "up_arrow.gif"; //$NON-NLS-1$
	public static String DOWN_ARROW_SUB_ITEM_ICON_NAME = "down_arrow_elem.gif"; //$NON-NLS-1$
	public static String UP_ARROW_SUB_ITEM_ICON_NAME = "up_arrow_elem.gif"; //$NON-NLS-1$
	
	/**
	 * Coverage icons form a pair: "covered_elem.png" and "not_covered_elem.png".
	 */
	public static String COVERED_ELEM_ICON_NAME = "covered_elem.png"; //$NON-NLS-1$
	public static String NOT_COVERED_ELEM_ICON_NAME = "not_covered_elem.png"; //$NON-NLS-1$
	
	/**
	 * Each extension point name is followed by the name of the attribute that holds a
	 * contribution's id, for example "resultFactories" with "resultFactoryId".
	 */
	public static final String EXTENSION_POINT_RESULT_FACTORIES = "resultFactories"; //$NON-NLS-1$ 
	public static final String RESULT_FACTORY_ELEMENT_NAME_ID = "resultFactoryId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_RESULT_LOCATION_UTILS = "resultLocationUtils"; //$NON-NLS-1$ 
	public static final String RESULT_LOCATION_UTIL_ID = "resultLocationUtilId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_CATEGORY_PROVIDER = "categoriesProviders"; //$NON-NLS-1$ 
	public static final String CATEGORY_PROVIDER_ELEMENT_NAME_ID = "categoryProviderId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_RESULT_CATEGORIES_PROVIDERS = "resultCategoriesProviders"; //$NON-NLS-1$ 
	/**
	 * This has the same value, "categoryProviderId", as CATEGORY_PROVIDER_ELEMENT_NAME_ID, so code
	 * that reads either extension point looks up the same attribute name.
	 */
	public static final String RESULT_CATEGORY_PROVIDER_ELEMENT_NAME_ID = "categoryProviderId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_RESULT_VISUALIZATORS = "resultVisualizators"; //$NON-NLS-1$
	public static final String RESULT_VISUALIZATOR_ELEMENT_NAME_ID = "resultVisualizatorId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_RESULT_MARKERS = "resultMarkers"; //$NON-NLS-1$
	public static final String RESULT_MARKER_ELEMENT_NAME_ID = "resultMarkerId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_DISPLAY_NAME_PROVIDERS = "displayNameProviders"; //$NON-NLS-1$
	public static final String DISPLAY_NAME_PROVIDER_ELEMENT_NAME_ID = "displayNameProviderId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_COMMENT_SUPPRESSIONS_WRITERS = "commentSuppressionsWriters"; //$NON-NLS-1$
	public static final String COMMENT_SUPPRESSIONS_WRITER_ELEMENT_NAME_ID = "commentSuppressionsWriterId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_FACTORY_STORAGES = "factoryStorages"; //$NON-NLS-1$
	public static final String FACTORY_STORAGE_ELEMENT_NAME_ID = "storageId"; //$NON-NLS-1$
	public static final String FACTORY_ID_ATTR_NAME = "factoryId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_FACTORY_REASSIGNERS = "factoryReassigners"; //$NON-NLS-1$
	public static final String FACTORY_REASSIGNER_ELEMENT_NAME_ID = "reassignerId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_COVERAGE_MANAGER = "coverageManager"; //$NON-NLS-1$
	public static final String COVERAGE_MANAGER_ELEMENT_NAME_ID = "coverageManagerId"; //$NON-NLS-1$
	public static final String EXTENSION_POINT_TEST_CONFIG_VIEWER = "testConfigViewer"; //$NON-NLS-1$
	public static final String TEST_CONFIG_VIEWER_ELEMENT_NAME_ID = "testConfigViewerId"; //$NON-NLS-1$
	/**
	 * These attribute names are not tied to any one of the extension points listed above.
	 */
	public static final String CLASS_ATTR_NAME = "class"; //$NON-NLS-1$
	public static final String ID_ATTR_NAME = "id"; //$NON-NLS-1$
	public static final String ORDER_ATTR_NAME = "order"; //$NON-NLS-1$
	/** Attribute represents the name of the tool.*/
	public static final String TOOL_ATTR_NAME = "tool"; //$NON-NLS-1$
	/** Attribute represents ui application.*/
	public static final String UI_ATTR_NAME = "ui"; //$NON-NLS-1$
	public static final String TOOL_ID_ATTR_NAME = "toolId"; //$NON-NLS-1$
	public static final String TYPE_ATTR_NAME = "type"; //$NON-NLS-1$
	public static final String RESULT_ATTR_NAME = "resultId"; //$NON-NLS-1$
	public static final String LANGUAGE_ID_ATTR_NAME = "languageId"; //$NON-NLS-1$
	public static final String NEW_COVERAGE_MANAGMENT_ATTR_NAME = "newCvg"; //$NON-NLS-1$
	
	/**
	 * These preference keys are fully qualified under "com.ellelia.xtest.results.api.", while
	 * SUPPRESSION_TYPE_KEY below does not use that prefix.
	 */
	public static String USE_OUT_OF_DATE_KEY = "com.ellelia.xtest.results.api.out.of.date.key"; //$NON-NLS-1$
	public static String REVALIDATE_SUPPRESSIONS_AND_REASSIGNS = "com.ellelia.xtest.results.api.revalidate.key"; //$NON-NLS-1$
	public static String IMPORT_FOR_MODIFIED_KEY = "com.ellelia.xtest.results.api.import.for.modified.key"; //$NON-NLS-1$
	public static String AUTOMATICALLY_IMPORT_KEY = "com.ellelia.xtest.results.api.automatically.import.key"; //$NON-NLS-1$

	public static String IMPORT_TIME_LIMIT_KEY = "com.ellelia.xtest.results.api.import.time.limit.key"; //$NON-NLS-1$
	/**
	 * An int default set to 2, declared next to IMPORT_TIME_LIMIT_KEY.
	 */
	public static int DEFAULT_IMPORT_TIME_LIMIT = 2;
	public static String SUPPRESSION_TYPE_KEY = "suppression.types.key"; //$NON-NLS-1$
	/**
	 * Three distinct int codes, 0, 1 and 2, declared after SUPPRESSION_TYPE_KEY; comparisons
	 * should use these names, since this interface gives the numbers no other meaning.
	 */
	public static int UNKNOWN = 0;
	public static int SHARE = 1;
	public static int COMMENT = 2;
	
	public static String ALWAYS_EXPAND_RESULTS_TREE = "com.ellelia.xtest.results.api.always.expand.results.key"; //$NON-NLS-1$
	public static String AUTOMATICALLY_EXPAND_RESULTS_TREE = "com.ellelia.xtest.results.api.automatically.expand.results.key"; //$NON-NLS-1$

	public static String DEFAULT_DEVELOPER_ID_PREFIX = "dev"; //$NON-NLS-1$
	
	public static String EXTENSION_POINT_RESULTS_LAYOUT = "resultsLayout"; //$NON-NLS-1$
	public static String RESULTS_LAYOUT_ELEMENT_NAME_ID = "resultsLayoutId"; //$NON-NLS-1$
	
	public static String EXTENSION_POINT_EXT_XML_DATA_PROVIDERS = "extendedXmlDataProviders"; //$NON-NLS-1$
	public static String EXT_XML_DATA_PROVIDER_ID = "providerId"; //$NON-NLS-1$
	
	/**
	 * "UTF-8" is a charset that every Java platform must support, so this name can be passed
	 * wherever a charset name is expected without an unsupported-encoding failure.
	 */
	public static String UTF_ENCODING = "UTF-8"; //$NON-NLS-1$
	/**
	 * This is an implicitly final boolean set to false, so it is a compile-time constant. Code
	 * that branches on it is compiled with the value fixed.
	 */
	public static boolean MARKERS_VIOLATIONS_STORAGE = false;
	
	/** Default suffix for the ide report file. */
	public static String DEFAULT_IDE_REPORT_SUFFIX = "ecl"; //$NON-NLS-1$
	
	// result ids
	public static final String CODING_STANDARDS_RESULT_ID = "ICodingStandardsViolation"; //$NON-NLS-1$
	/**
	 * Each result id here equals the simple name of a result interface as a string, for example
	 * "IUnitTestViolation", which UnitTestViolation implements.
	 */
	public static final String DUPCODE_RESULT_ID = "IDupCodeViolation"; //$NON-NLS-1$
	public static final String FLOW_ANALYSIS_RESULT_ID = "IFlowAnalysisViolation"; //$NON-NLS-1$
	public static final String SETUP_RESULT_ID = "ISetupResult"; //$NON-NLS-1$
	public static final String EXECUTION_VIOLATION_ID = "IExecutionViolation"; //$NON-NLS-1$
	public static final String UNIT_TEST_VIOLATION_ID = "IUnitTestViolation"; //$NON-NLS-1$
	public static final String SCOPE_PROJECT_INFO_ID = "IScopeProjectInfo"; //$NON-NLS-1$
	public static final String METRICS_VIOLATION_ID = "IMetricsViolation"; //$NON-NLS-1$
	public static final String REVIEW_VIOLATION_ID = "IReviewViolation"; //$NON-NLS-1$
	public static final String FUNCTIONAL_VIOLATION_ID = "IFunctionalViolation"; //$NON-NLS-1$
	public static final String CHANGE_IMPACT_VIOLATION_ID = "IChangeImpactViolation"; //$NON-NLS-1$

	
	// types of locations
	public static final String SOURCE_RANGE_LOCATION_TYPE_ID = "sr"; //$NON-NLS-1$
	
}
