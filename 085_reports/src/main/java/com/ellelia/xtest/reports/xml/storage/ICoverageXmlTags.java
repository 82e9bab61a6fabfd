package com.ellelia.xtest.reports.xml.storage;

/**
 * Each value is a literal element or attribute name in the coverage report XML, so changing one
 * changes the written format for every class that builds or reads XML through these constants.
 */
public interface ICoverageXmlTags
{

  //xml file with content of session for coverage ++++++++++++++++++++++++++++++

  /** The root tag of the document containing coverage session data */
  public static final String COVERAGE_SESSION_ROOT_TAG = "Coverage";

  /** Static coverage section */
  public static final String CVG_STATIC_SECTION_TAG = "Static";

  /** Dynamic coverage section */
  public static final String CVG_DYNAMIC_SECTION_TAG = "Dynamic";


  //Coverage session settings tags ++++++++++++++++++++++++++++++++++++++++++++

  /** A parent tag for a set of coverage type descriptions */
  public final static String CVG_TYPES_TAG = "Types";

  /** A tag representing one type of coverage */
  public final static String CVG_TYPE_TAG = "CvgType";

  /** An attribute of <b>CVG_TYPE_TAG</b>, representing the type's acronym */
  public final static String CVG_TYPE_ACRONYM_ATTR = "acronym";

  /** An attribute of <b>CVG_TYPE_TAG</b>, representing the type name to be presented
  in the report */
  public final static String CVG_TYPE_DISPLAY_NAME_ATTR = "dispName";

  /** An attribute of <b>CVG_TYPE_TAG</b>, representing the coverage type identifier
  that is visible in the report */
  public final static String CVG_TYPE_DISPLAY_ID_ATTR = "dispId";

  /** An attribute of <b>CVG_TYPE_TAG</b> which value acts as identifier of a coverage type */
  public final static String CVG_TYPE_ID = "id";

  /** An attribute of <b>CVG_TYPE_TAG</b> representing decoration type of coverage */
  public final static String CVG_DECORATION_TYPE_ATTR = "cvgDecor";

  /** An attribute of <b>CVG_TYPE_TAG</b>, representing the message presented
  in the report if the source element was coverable */
  public final static String CVG_TYPE_COVERABLE_MSG_ATTR = "dispCvg";

  /** An attribute of <b>CVG_TYPE_TAG</b>, representing the message presented
  in the report if the source element was not coverable */
  public final static String CVG_TYPE_NOT_COVERABLE_MSG_ATTR = "dispNoCvg";


  //Coverage session data tags +++++++++++++++++++++++++++++++++++++++++++++++++

  /** An tag represeting a branch in the XML structure which will host all data
  used to generate coverage statistics for the session */
  public final static String CVG_SESSION_STATS_TAG = "CvgStats";

  /** Tag representing a one piece of information concerning code coverage at
  a given point of a session */
  public final static String CVG_INFO_TAG = "CvgInfo";

  /**An attribute of <b>CVG_INFO_TAG</b>, representing values available for coverage */
  public final static String CVG_VALUES_ATTR = "val";

  /** An attribute of <b>CVG_INFO_TAG</b>, Contains pair of constants separated with ',':
  - first - total number of elements provided by source code.
  Can be 0 (no coverable elements) or more
  - second: number of elements performed while exeuting instrumented tests. Can be 0 or more.
  Hence the following situations - based on computation number of total (TOT) and number of performed (PERF):
  - TOT=0, PERF=0 -> no coverable elements
  - TOT>0, PERF=0 -> no coverage or test did not execute
  - TOT>0, PERF>0 -> there was coverage to some extent
  where:
  TOT means total elements
  PERF means elements Performed */
  public final static String CVG_NUMBERS_ATTR = "num";

  /** An attribute of <b>CVG_INFO_TAG</b>, contains constants:
  - total of coverable elements
  - total of not coverable elements */
  public final static String CVG_TOTALS_ATTR = "total";


  //Tags related to statistics for all elements in source file +++++++++++++++++

  /** An tag representing a list of coverage results performed at least
  partially over elements representing the same file. If, for instance,
  the same method is taken into account by two or more coverage sessions,
  there will be one tag of this type per each session where the method
  was taken into account */
  public final static String CVG_RESULTS_LIST_TAG = "CvgData";

  /** A tag representing a piece of information concerning performance
  of a coverable element. The coverable element is a file
  (identified by position in tree describing source of coverable elements)
  and a range of lines, columns  etc within it*/
  public final static String ELEMENT_STATS_TAG = "ElemStats";

  /** An attribute of <b>CVG_INFO_TAG</b>
  - an identifier of the element, not used for represented in the report*/
  public final static String CVG_ELEM_NAME_ATTR = "elem";

  /** An attribute of <b>CVG_INFO_TAG</b>, represents location of an element in the source */
  public final static String CVG_ELEM_LOCATION_ATTR = "loc";

  /** An attribute of <b>CVG_INFO_TAG</b>, representing an index in source tree */
  public final static String CVG_ELEM_EXPAND_ATTR = "exp";

  /** A parent tag for coverage results,
  see <b>CVG_INFO_TAG</b> for details about attribute values*/
  public final static String CVG_CTX_LIST_TAG = "CtxList";


  //Coverable items tree tags ++++++++++++++++++++++++++++++++++++++++++++++

  /** Tag representing a results received during execution of a one, instrumented test case */
  public final static String CVG_SINGLE_STATISTIC_TAG = "Cvg";

  //sessions description file +++++++++++++++++++++++++++++++++++++++++++++++++

  /** An attribute of <b>MAIN_TAG</b>, represents a mapping between coverabel elemnets and types */
  public final static String CVG_TYPES_ATTR = "types";

  /** An attribute of <b>CVG_SINGLE_DATA_TAG</b> representing coverage type (acronym) */
  public final static String CVG_TYPE_ATTR = "type";


  //All sessions merged +++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /** An attribute of <b>CVG_SOURCE_LEVEL_STAT_TAG</b>, represents a path to a physical file */
  public final static String FILE_ATTR = "file";

  /** An attribute of <b>CVG_SOURCE_LEVEL_STAT_TAG</b>, represents a set of coverage
  information lines grouped together */
  public final static String LINES_ATTR = "lns";

  /** An attribute od <b>CVG_SOURCE_LEVEL_STAT_TAG</b> keeping a set of pairs of
  positions in sequence of <b>LINES_ATTR</b> values and positions in set of all
  <b>CVG_INFO_TAG</b> results of a given file data */
  public final static String INFOS_ATTR = "infos";

  /** An attribute of <b>CVG_SOURCE_LEVEL_STAT_TAG</b>, represents number
  of sets of coverable elements for the file */
  public final static String ELEMENTS_COUNT_ATTR = "els";


  //Coverable items tags ++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /** A tag representing coverage for a top-level coverable element */
  public final static String DYNAMIC_CVG_INFO_TAG = "DynCvg";

  /** A tag representing coverage for static coverable element */
  public final static String STATIC_CVG_INFO_TAG = "StatCvg";

  /** An attribute of <b>DYNAMIC_CVG_INFO_TAG</b> and <b>STATIC_CVG_INFO_TAG</b>,
  represents a type of coverable element preseted as coverage by the tag */
  public final static String COVERAGE_TYPE_ATTR = "cvgType";

  /** An attribute of <b>DYNAMIC_CVG_INFO_TAG</b> and <b>STATIC_CVG_INFO_TAG</b>,
  determines if coverage should be visible in the report */
  public final static String VISIBLE_ATTR = "show";

  /** An attribute of <b>DYNAMIC_CVG_INFO_TAG</b>, an identifier
  of coverable element it represents */
  public final static String COVERABLE_ITEM_ATTR = "item";

  /** An attribute of <b>DYNAMIC_CVG_INFO_TAG</b>, name of
  test that performed the coverable element */
  public final static String TEST_ID_ATTR = "test";

  /** An attribute of <b>DYNAMIC_CVG_INFO_TAG</b>, an identifier of a test
  case that covered this item */
  public final static String TEST_CASE_ID_ATTR = "tCase";

  /** An attribute of <b>CVG_INFO_TAG</b>, keeps a set of constants representing
  properties of a coverable element - such as is the coverable element condition
  based or is belonging to try/catch block*/
  public final static String PROPERTIES_ATTR = "props";


  //Context coverage information +++++++++++++++++++++++++++++++++++++++++++++

  /** A tag reportign coverage of coverable elements at
  method context level */
  public final static String CONTEXT_CVG_TAG = "CtxCvg";

  /** Instead of a classical list of referenced coverage elements
  contains an index of source tree identifying coverable elements computed for
  the given context. This allows immediate identification of all coverable elements
  and merging their coverage with coverage received from execution point */
  public final static String IDS_ATTR = "ids";

  /** Contains descriptor determining relations between classical unique identifiers
  of test cases and main identifiers of test cases. Used during loading of the data
  and might be removed once the data is loaded */
  public final static String TESTCASE_UNIQUE_ID_MAIN_ID_ATTR = "uniqueId2MainId";

  /** An attribute of <b>CVG_CTX_LIST_TAG</b>, containing a list of pairs
  - first - a counter
  - second - number of elements for which the counter was increased or cleaned
  This allows performing the coverage increase according to source tree
  In opposition to <b>CONDITIONS_VALS_ATTR</b>, this attribute represents
  point coverage <b>CVG_INFO_TAG</b> and, therefore, is kept in textual form */
  public final static String COUNTS_ATTR = "cnts";

  /** An attribute of <b>CVG_CTX_LIST_TAG</b>, holding info about conditions met
  in the observed context, coverage results for decisions and paths coverage
  results */
  public final static String CONDITIONS_VALS_ATTR = "vals";

  /** An attribute of <b>CVG_CTX_LIST_TAG</b>, holding decision outcomes */
  public final static String DECISION_OUTCOMES_ATTR = "decOuts";

  /** An attribute of <b>CVG_CTX_LIST_TAG</b>, holsing paths results*/
  public final static String PATHS_ATTR = "paths";

  /** An attribute of <b>CVG_CTX_LIST_TAG</b> representing the number of paths
  available for a context when the session was generated. After applying the
  new instrumentation information it might occur that number of paths changed
  since source elements referecned by coverage are not identifiable
  <b>CONDITIONS_VALS_ATTR</b> */
  public final static String EXPECTED_ATTR = "expect";

  /**Tag representing repository coverable element */
  public final static String COVERABLE_ELEMENT_TAG = "CvgElem";

  /** An attribute of <b>CONDITIONS_VALS_ATTR</b>, holding a constants of coverable
  items. Represents condition coverage information.
  Format: Allowed values are 1, 0, E, e:
  Value 1 means outcome on the 'true' side.
  Value 0 means outcome on the 'false' side.
  Value E means outcome on the 'false' side for return value (no point for second one)
  Value e means outcome on the 'true' side for return value (no point for second one)
  */
  public final static String OUTCOME_VALUE_ATTR = "outVal";

  /** An attribute of <b>CONDITIONS_VALS_ATTR</b>, holding a number representing
  the number of paths of context available during generation of the session.
  In opposition to top-level <b>CVG_INFO_TAG</b>, this attribute represents number
  of paths after distachment of not covered elements - so, if there was not coverage
  on a block, it will still have not covered elements although, at the session
  generation date, it had not. */
  public final static String PATHS_NO_ATTR = "pathsNo";

  /** A tag representing an info about block during path creation
  */
  public final static String PATH_BLOCK_INFO_TAG = "BlckInfo";

  /** A tag reprsenting block source range in a path.
  Used only if CONDITION_NO_ATTR is set
  */
  public final static String PATH_BLOCK_SOURCE_RANGE_TAG = "PathBlckLoc";

  /** An attribute of <b>PATH_BLOCK_INFO_TAG</b>, represents a number of
  blocks walked depending on analyzed source. Can be limited to values
  { currentElement, remaining }
  */
  public final static String PATH_BLOCK_TRANSITIONS_ATTR = "blckTrans";

  /** If coverable item presented by repository <b> CVG_INFO_TAG </b> element
  was a condition, the order number of the condition in array of all conditions
  kept in <b> CVG_RESULTS_LIST_TAG </b> - within a file to which element of
  keep conditions belongs. This is only kept in the sessions merge result and
  allows identification between a coverable element and decisions */
  public final static String CONDITION_NO_ATTR = "condNo";


  //source ranges +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

  /** A representation of source range */
  public final static String SOURCE_RANGE_TAG = "Loc";

  /** Determines if value is a source range prefix (with order number) */
  public final static String SOURCE_RANGE_PREFIX = "loc";

  /** Tag representing single item coverable element */
  public final static String COVERABLE_ITEM_TAG = "Item";

  /** An attribute of <b>COVERABLE_ITEM_TAG</b>. Keeps Item identifier
  within quality model */
  public final static String COVERABLE_ITEM_ID_ATTR = "id";

  /**An attribute of <b>COVERABLE_ITEM_TAG</b>. Keeps a name of coverable Item */
  public final static String COVERABLE_ITEM_NAME_ATTR = "name";

  /** Only when serialization id identifier for element represented
   * by <b>CVG_RESULTS_LIST_TAG</b> */
  public final static String ELEM_ID_ATTR = "id";

  /**
   * Tree representing the coverage of files, takes up the parts that contain texts on which statistics are to be created
   * Files are sorted by identifiers
   */
  public final static String COVERAGE_FILE_TAG = "File";

  // obligatory values, taken up by "File" tag

  /**
   * Files content to save space.
   *
   * If an element with the name "Content" is found, the content is stored in the characters of the element.
   * If the "Content" element occurs again, the content is stored in the "val" attribute
   * Otherwise, a bulk of stored content will be added as a representation of the value
   * such a mechanism saves complicated structures and leads to a simple and clear structure
   */
  public final static String COVERAGE_FILE_CONTENT_TAG = "Content";

  /**
   * Coverage data for file
   * @see #CVG_RESULTS_LIST_TAG
   */
  public final static String COVERAGE_FILE_DATA_TAG = "CvgData";

  /**
   * Condition statuses for JaCoCo coverage.
   */
  public final static String COVERAGE_STATUSES_TAG = "Stat";

  /**
   * Offsets marking the start and end of the coverage context.
   */
  public final static String COVERAGE_OFFSETS_TAG  = "Off";

  /**
   * Actual lines of coverage to be used in context.
   */
  public final static String COVERAGE_LINES_TAG    = "Lines";

  /** A list of values kept in simplified CSV manner - which means using coma
  as value separator */
  public final static String VALUES_ATTR    = "val";

}
