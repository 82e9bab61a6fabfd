/*
 * String constants that name the XML elements and attributes of the coverage data format, kept in
 * one place so writers and readers use the same spelling. VersionsManager, for example, writes
 * VersionInfos and VersionInfo elements and sets their id and ver attributes from these constants.
 * Several constants share one literal value, so the element they appear on is what tells them
 * apart.
 */
package com.ellelia.xtest.coverage.internal;

public interface ICoverageXmlTags {
  
  // ----------------------------------------------------------------------
  // Coverage data file XML tags & attributes.
  // ----------------------------------------------------------------------
  // element tags ---------------------------------------------------------
  String COVERAGE_SESSION_ROOT_TAG = "Coverage";
  String CVG_RESULTS_LIST_TAG = "CvgData";
  String CVG_TYPE_ATTR = "type";
  // Version serialization.
  String VERSIONS_TAG = "VersionInfos";
  String VERSION_INFO_TAG = "VersionInfo";
  String VERSION_ATTR = "ver";
  // Coverage type description.
  String CVG_TYPE_ID_ATTR = "id";
  String CVG_TYPE_VERSION_ATTR = "cvgTypeVer";
  String CVG_IMAGES_ATTR = "images";
  String SESSION_TAG_ATTR = "tag";
  String SESSIONS_ATTR = "sessions";
  // Coverage files data tags.
  String COVERAGE_FILES_DATA_TAG = "CoverageData";
  String CVG_TESTS_TAG = "Tests";
  String CVG_TEST_TAG = "Test";
  String CVG_REF_TAG = "ref";
  /**
   * CVG_ID_TAG, CVG_TYPE_ID_ATTR, COVERABLE_ITEM_ID_ATTR and ELEM_ID_ATTR all hold "id".
   */
  String CVG_ID_TAG = "id";
  String CVG_TESTCASES_TAG = "TestCases";
  String CVG_TESTCASE_TAG = "TestCase";
  String CVG_TESTPROPERTIES_TAG = "Properties";
  String CVG_TESTPROPERTY_TAG = "Property";
  String TEST_IDS_ATTR = "ids";
  String CVG_STATISTICS_TAG = "Stats";
  String COVERABLE_ITEM_TAG = "Item";
  String COVERABLE_ITEM_ID_ATTR = "id";
  String COVERABLE_ITEM_NAME_ATTR = "name";
  String CVG_NUMBERS_ATTR = "num";
  String CVG_TOTALS_ATTR = "total";
  String CVG_STATIC_SECTION_TAG = "Static";
  String CVG_DYNAMIC_SECTION_TAG = "Dynamic";
  String DYNAMIC_CVG_INFO_TAG = "DynCvg";
  String STATIC_CVG_INFO_TAG = "StatCvg";
  String CONTEXT_CVG_TAG = "CtxCvg";
  String COVERABLE_ELEMENT_TAG = "CvgElem";
  String SOURCE_RANGE_TAG = "Loc";
  String LINES_ATTR = "lns";
  String LINE_HASHES_ATTR = "lnHashes";
  
  // short forms used for storing context coverage
  String INFOS_ATTR = "infos";
  String ELEMENTS_COUNT_ATTR = "els";
  String VISIBLE_ATTR = "show";
  String COVERABLE_ITEM_ATTR = "item";
  String TEST_ID_ATTR = "test";
  String TEST_CASE_ID_ATTR =  "tCase";
  String PROPERTIES_ATTR = "props";
  /**
   * IDS_ATTR has the same value as TEST_IDS_ATTR.
   */
  String IDS_ATTR = "ids";
  String COUNTS_ATTR = "cnts";
  String ELEM_ID_ATTR = "id";

}
