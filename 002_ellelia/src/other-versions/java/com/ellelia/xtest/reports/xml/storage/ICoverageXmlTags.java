package com.ellelia.xtest.reports.xml.storage;

/** Tags and attributes of coverage */
public interface ICoverageXmlTags {

  /** Root tag for all coverage data */
  String COVERAGE_SESSION_ROOT_TAG = "Coverage"; //$NON-NLS-1$

  /** Tag represents data available after static instrumentation and analysis. */
  String CVG_STATIC_SECTION_TAG = "Static"; //$NON-NLS-1$

  /** Tag represents run time coverage data */
  String CVG_DYNAMIC_SECTION_TAG = "Dynamic"; //$NON-NLS-1$

  /////////// Static section - coverage types ///////////////

  /** Tag represents available coverage types and contains the hierarchy of the types */
  String CVG_TYPES_TAG = "Types"; //$NON-NLS-1$

  /**
   * Tag - single coverage type information. For example: Line coverage, Path coverage.<br>
   * This tag should be inside of {@link #CVG_TYPES_TAG} <code>
   * &lt;Types&gt;
   *   &lt;CvgType id="..."
   *   <code/>
   *
   * @see #CVG_TYPE_ATTR
   */
  String CVG_TYPE_TAG = "CvgType"; //$NON-NLS-1$

  /**
   * Attribute defines shortcut of coverage type as defined in settings file.
   *
   * @see #CVG_TYPE_ATTR
   */
  String CVG_TYPE_ACRONYM_ATTR = "acronym"; //$NON-NLS-1$

  /** Display name of the coverage type. */
  String CVG_TYPE_DISPLAY_NAME_ATTR = "dispName"; //$NON-NLS-1$
  /** Display ID of the coverage type. */
  String CVG_TYPE_DISPLAY_ID_ATTR =
      "dispId"; //$NON-NLS-1$
  /** ID of the coverage type. */
  String CVG_TYPE_ID = "id"; //$NON-NLS-1$

  /**
   * Coverage type attribute defining how coverage information for this type is presented in
   * source code.
   */
  String CVG_DECORATION_TYPE_ATTR = "cvgDecor"; //$NON-NLS-1$

  /**
   * Attribute represents message displayed for coverable elements of the coverage type.
   *
   * @see #CVG_TYPE_ATTR
   */
  String CVG_TYPE_COVERABLE_MSG_ATTR = "dispCvg"; //$NON-NLS-1$

  /**
   * Attribute represents message displayed for not coverable elements of the coverage type.
   *
   * @see #CVG_TYPE_ATTR
   */
  String CVG_TYPE_NOT_COVERABLE_MSG_ATTR = "dispNoCvg"; //$NON-NLS-1$

  /** Boolean value if this coverage type has associated runtime data {@link #CVG_TYPE_TAG} */
  String CVG_HAS_RUNTIME_DATA = "hasRtm"; //$NON-NLS-1$

  /**
   * Tag represent coverage statistic for given session that means which coverage types were
   * selected during dynamic analysis.
   */
  String CVG_SESSION_STATS_TAG = "CvgStats"; //$NON-NLS-1$

  /**
   * Tag represents number of coverable entities for given coverage. For example
   * <code>&lt;CvgInfo num="102" total="104" /&gt;</code> will indicate that there are 104 code
   * elements which could be potential covered.
   */
  String CVG_INFO_TAG = "CvgInfo"; //$NON-NLS-1$

  /** Number of covered entities values. See {@value #CVG_INFO_TAG} */
  String CVG_VALUES_ATTR = "val"; //$NON-NLS-1$

  /** Number of covered entities. See {@value #CVG_INFO_TAG} */
  String CVG_NUMBERS_ATTR = "num"; //$NON-NLS-1$

  /**
   * Attribute of {@value #CVG_INFO_TAG} saving all coverable elements count.
   */
  String CVG_TOTALS_ATTR = "total"; //$NON-NLS-1$

  /** Name of last element on the hierarchy. */
  String CVG_ELEM_NAME_ATTR = "elem"; //$NON-NLS-1$

  /**
   * Attribute represents location in source code where {@value #CVG_ELEM_NAME_ATTR} is
   * defined.
   */
  String CVG_ELEM_LOCATION_ATTR = "loc"; //$NON-NLS-1$

  /** Comma separated list of coverage types which should be initially expanded by default */
  String CVG_ELEM_EXPAND_ATTR = "exp"; //$NON-NLS-1$

  /////////// Dynamic section - runtime coverage data ///////////////

  /** Tag represents list of coverable elements for dynamic section. */
  String CVG_RESULTS_LIST_TAG = "CvgData"; //$NON-NLS-1$

  /**
   * Tag save element coverage statistics.
   *
   * @see #CVG_RESULTS_LIST_TAG
   */
  String ELEMENT_STATS_TAG = "ElemStats"; //$NON-NLS-1$

  /** List of coverage context elements */
  String CVG_CTX_LIST_TAG = "CtxList"; //$NON-NLS-1$

  /** Single coverage information of following format : <code>&lt;Cvg cnts="0" item="I.1"/&gt;</code> */
  String CVG_SINGLE_STATISTIC_TAG = "Cvg"; //$NON-NLS-1$

  /**
   * List of {@value #CVG_TYPE_TAG} separated by comma
   *
   * @see #CVG_TYPE_TAG
   */
  String CVG_TYPES_ATTR = "types"; //$NON-NLS-1$

  /** Single coverage type. */
  String CVG_TYPE_ATTR = "type"; //$NON-NLS-1$

  /** Represents file */
  String FILE_ATTR = "file"; //$NON-NLS-1$

  /** All line's numbers */
  String LINES_ATTR = "lns"; //$NON-NLS-1$

  /** Coverable information for all coverable elements. */
  String INFOS_ATTR = "infos"; //$NON-NLS-1$

  /**
   * Number of coverable elements
   *
   * @see #CVG_INFO_TAG
   */
  String ELEMENTS_COUNT_ATTR = "els"; //$NON-NLS-1$

  /** Represents dynamic coverage information */
  String DYNAMIC_CVG_INFO_TAG = "DynCvg"; //$NON-NLS-1$

  /** Represents static coverage information */
  String STATIC_CVG_INFO_TAG = "StatCvg"; //$NON-NLS-1$

  /** represents coverage type associated with coverage information */
  String COVERAGE_TYPE_ATTR = "cvgType"; //$NON-NLS-1$

  /** Attribute decide whether coverage information should be displayed */
  String VISIBLE_ATTR = "show"; //$NON-NLS-1$

  /** represents coverage item id for each coverage type. */
  String COVERABLE_ITEM_ATTR = "item"; //$NON-NLS-1$

  /** represents the name of the test which was responsible for particular coverage */
  String TEST_ID_ATTR = "test"; //$NON-NLS-1$

  /**
   * represents the ID of test case which was responsible for particular coverage
   */
  String TEST_CASE_ID_ATTR = "tCase"; //$NON-NLS-1$

  /** Represents test case properties */
  String PROPERTIES_ATTR = "props"; //$NON-NLS-1$

  /** Tag embraces context coverage elements. */
  String CONTEXT_CVG_TAG = "CtxCvg"; //$NON-NLS-1$

  /** List of test ids or execution id (depends on context) */
  String IDS_ATTR = "ids"; //$NON-NLS-1$

  /**
   * Attribute holds mapping between test case "unique" ID and test case "main" ID.
   */
  String TESTCASE_UNIQUE_ID_MAIN_ID_ATTR = "uniqueId2MainId"; //$NON-NLS-1$

  /**
   * Attribute holds counts separated by <code>','</code>.
   */
  String COUNTS_ATTR = "cnts"; //$NON-NLS-1$

  /**
   * Attribute is commas separated list of values for this coverable element.
   */
  String CONDITIONS_VALS_ATTR = "vals"; //$NON-NLS-1$

  /** Represents value of decision outcomes true and false. */
  String DECISION_OUTCOMES_ATTR = "decOuts"; //$NON-NLS-1$

  /** Comma separated list of paths which were covered. example : 1,6 */
  String PATHS_ATTR = "paths"; //$NON-NLS-1$

  /** Commas separated list of expected values. */
  String EXPECTED_ATTR = "expect"; //$NON-NLS-1$

  /** Tag represents single coverable element */
  String COVERABLE_ELEMENT_TAG =
      "CvgElem"; //$NON-NLS-1$

  /** Applied to {@value #COVERABLE_ELEMENT_TAG} represents last outcome value */
  String OUTCOME_VALUE_ATTR = "outVal"; //$NON-NLS-1$

  /** Attribute of tag {@value #COVERABLE_ELEMENT_TAG} represents number of identified paths */
  String PATHS_NO_ATTR = "pathsNo"; //$NON-NLS-1$

  /** This information is connected with path coverage. Its informs from which block path goes */
  String PATH_BLOCK_INFO_TAG = "BlckInfo"; //$NON-NLS-1$

  /** Path block source location */
  String PATH_BLOCK_SOURCE_RANGE_TAG = "PathBlckLoc"; //$NON-NLS-1$

  /** Path block transitions */
  String PATH_BLOCK_TRANSITIONS_ATTR =
      "blckTrans"; //$NON-NLS-1$

  /** Represents condition number */
  String CONDITION_NO_ATTR = "condNo";

  /** represent source location */
  String SOURCE_RANGE_TAG = "Loc"; //$NON-NLS-1$

  /**
   * prefix of source range attributes
   */
  String SOURCE_RANGE_PREFIX = "loc"; //$NON-NLS-1$

  /** represents coverable item */
  String COVERABLE_ITEM_TAG = "Item"; //$NON-NLS-1$

  /**
   * Attribute of the coverable item tag holding its identifier. It shares the literal "id" with
   * the coverage type id and the coverable element id, so a reader must tell them apart by the
   * enclosing tag rather than by the attribute name.
   */
  String COVERABLE_ITEM_ID_ATTR = "id"; //$NON-NLS-1$

  /**
   * Attribute of the coverable item tag holding its display name.
   */
  String COVERABLE_ITEM_NAME_ATTR = "name"; //$NON-NLS-1$

  /** attribute of {@value #COVERABLE_ELEMENT_TAG} tag */
  String ELEM_ID_ATTR = "id"; //$NON-NLS-1$

  /** tag represent file */
  String COVERAGE_FILE_TAG = "File"; //$NON-NLS-1$

  /** tag represents file content */
  String COVERAGE_FILE_CONTENT_TAG = "Content"; //$NON-NLS-1$

  /**
   * Parent tag for per-file coverage data. Its literal "CvgData" is the same as the results list
   * tag in the dynamic section, so a parser must use the surrounding element to know which one it
   * has. Changing either string alone would split two names that readers may currently treat as
   * one.
   */
  String COVERAGE_FILE_DATA_TAG = "CvgData"; //$NON-NLS-1$

  /** child of {@value #COVERAGE_FILE_DATA_TAG} tag represents line statuses */
  String COVERAGE_STATUSES_TAG = "Stat"; //$NON-NLS-1$

  /** child of {@value #COVERAGE_FILE_DATA_TAG} tag represents file line offsets */
  String COVERAGE_OFFSETS_TAG = "Off"; //$NON-NLS-1$

  /** child of {@value #COVERAGE_FILE_DATA_TAG} tag represents line numbers */
  String COVERAGE_LINES_TAG = "Lines"; //$NON-NLS-1$

  /**
   * Values attribute. It shares the literal "val" with the covered entities values attribute, so
   * the two constants are interchangeable in the written XML.
   */
  String VALUES_ATTR = "val"; //$NON-NLS-1$
}
