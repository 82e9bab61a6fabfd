/*
 * String constants naming the XML elements and attributes of coverage data, grouped by section:
 * session root, version information, tests, data lists, coverable items and dynamic results.
 * Interface fields are implicitly public static final, and as compile-time constants their values
 * are copied into each class that reads them, so a changed value takes effect only after those
 * classes are recompiled.
 */
package com.ellelia.xtest.coverage.xml;

/**
 * Interface contains names of xml tags and attributes used by coverage component.
 */
public interface ICoverageXmlTags{
  // Root elements and general attributes
  public static final String COVERAGE_SESSION_ROOT_TAG = "Coverage";

  public static final String CVG_IMAGES_ATTR           = "images";
  public static final String SESSION_TAG_ATTR          = "tag";

  public static final String SESSIONS_ATTR           =   "sessions";
  
  // Version information
  public static final String VERSIONS_TAG = "VersionInfos";
  public static final String VERSION_INFO_TAG = "VersionInfo";
  public static final String VERSION_ATTR = "ver";

  // Tests
  public static final String CVG_TESTS_TAG     = "Tests";
  public static final String CVG_TEST_TAG      = "Test";
  /**
   * Four constants in this interface have the value "id" (this one, CVG_TYPE_ID_ATTR,
   * COVERABLE_ITEM_ID_ATTR and ELEM_ID_ATTR), so only the element carrying the attribute tells
   * them apart; changing one value leaves the other three as they are.
   */
  public static final String CVG_ID_ATTR       = "id";
  public static final String TEST_REF_ATTR     = "testRef";
  public static final String TEST_CASE_ID_ATTR = "tCase";
  public static final String PROPERTIES_ATTR   = "props";

  // Data lists
  public static final String COVERAGE_FILES_DATA_TAG = "CoverageData";
  public static final String CVG_RESULTS_LIST_TAG    = "CvgData";
  /**
   * Separate from CVG_TYPE_ID_ATTR ("id") and CVG_TYPE_VERSION_ATTR ("cvgTypeVer"); each of the
   * three is its own attribute name.
   */
  public static final String CVG_TYPE_ATTR           = "type";
  public static final String CVG_TYPE_ID_ATTR        = "id";
  public static final String CVG_TYPE_VERSION_ATTR = "cvgTypeVer";
  public static final String CVG_STATISTICS_TAG = "Stats";

  // Coverable data
  public static final String COVERABLE_ITEM_TAG = "Item";
  /**
   * COVERABLE_ITEM_REF_ATTR ("itemRef") and COVERABLE_ITEM_ATTR ("item") are different attribute
   * names, as are COVERABLE_ELEMENT_REF_ATTR ("elemRef") and ELEMENT_REFS_ATR ("elemRefs");
   * matching on one string does not match the other.
   */
  public static final String COVERABLE_ITEM_REF_ATTR = "itemRef";
  public static final String COVERABLE_ITEM_ID_ATTR = "id";
  public static final String COVERABLE_ITEM_NAME_ATTR = "name";
  public static final String CVG_STATIC_SECTION_TAG = "Static";
  public static final String STATIC_CVG_INFO_TAG = "StatCvg";
  public static final String VISIBLE_ATTR = "show";
  public static final String ELEMENTS_ATTR = "elems";
  public static final String HASHES_ATTR   = "hashes";
  public static final String COVERABLE_ELEMENT_TAG = "CvgElem";
  public static final String COVERABLE_ELEMENT_REF_ATTR = "elemRef";
  public static final String SOURCE_RANGE_TAG = "Loc";
  public static final String ELEM_ID_ATTR = "id";

  // Actual coverage - dynamic coverage results
  public static final String CVG_DYNAMIC_SECTION_TAG = "Dynamic";
  public static final String DYNAMIC_CVG_INFO_TAG = "DynCvg";
  public static final String CONTEXT_CVG_TAG = "CtxCvg";
  public static final String TEST_REFS_ATTR     = "testRefs";
  public static final String ELEMENT_REFS_ATR = "elemRefs";
  public static final String COUNTS_ATTR        = "cnts";
  public static final String LINES_ATTR         = "lns";
  public static final String LINE_HASHES_ATTR     = "lnHashes";
  public static final String IDS_ATTR			  = "ids";
  
  public static final String COVERABLE_ITEM_ATTR = "item";
  public static final String COVERABLE_ITEM_HASH_ATTR = "hash";

  public static final String TEST_ID_ATTR = "test";
  public static final String CVG_NUMBERS_ATTR = "num";
  public static final String CVG_TOTALS_ATTR = "total";
}
