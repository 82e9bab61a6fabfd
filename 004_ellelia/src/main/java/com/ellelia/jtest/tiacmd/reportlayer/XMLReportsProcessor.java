/*
 * Builds one report DTO from a coverage file and a test report file by running several SAX passes
 * over them. The coverage file yields every Loc resource. The report is parsed once for tests and
 * suites, then twice more for Loc resources, each time keeping only the locRefs that the parsed
 * tests or suites point to. The test and suite pass must come first, because the two filtered
 * passes are built from its locRef sets.
 */
package com.ellelia.jtest.tiacmd.reportlayer;

import com.ellelia.jtest.tiacmd.dto.IReportDTO;
import com.ellelia.jtest.tiacmd.dto.ReportDTO;
import com.ellelia.jtest.tiacmd.dto.SuiteData;
import com.ellelia.jtest.tiacmd.dto.TestData;
import com.ellelia.jtest.tiacmd.reportlayer.parsers.CoverageParser;
import com.ellelia.jtest.tiacmd.reportlayer.parsers.ReportParser;
import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class XMLReportsProcessor {

  private final Logger LOGGER = LoggerFactory.getLogger(XMLReportsProcessor.class);

  /**
   * Reads coverageFile once and reportFile three times. Any I/O or parse failure propagates to the
   * caller, so no partly filled DTO is ever returned.
   */
  public static final IReportDTO processReports(final File coverageFile, final File reportFile) throws IOException, ParserConfigurationException, SAXException {
    final ReportDTO reportDTO = new ReportDTO();

    // parse coverage data
    final List<Resource> existingResources = CoverageParser.parseLocResource(coverageFile);
    reportDTO.setExistingResources(existingResources);

    // parse report test data
    final ReportParser.UnprocessedStructureData unprocessedStructureData = ReportParser.parseTestData(reportFile); // Note: Some test entities may not have complete test data collected at this point.
    final List<TestData> testsData = unprocessedStructureData.getTestDataList();
    final Set<SuiteData> suitesData = unprocessedStructureData.getSuiteDataList();

    reportDTO.setExistingReportTests(testsData);
    // The suites arrive as a set, so the list order is whatever order that set iterates in.
    reportDTO.setExistingReportSuites(new ArrayList<SuiteData>(suitesData));

    // store parsed data based on filter
    final Set<String> existingTestLocRef = testsData.stream().map(testData -> testData.getLocRef()).collect(Collectors.toSet());
    // The predicate runs on each Loc element's locRef. For example, with tests at locRefs
    // {"a","b"}, Loc elements "a", "c" and "b" give resources for "a" and "b" only.
    final List<Resource> existingTestResources = ReportParser.parseLocResource(reportFile, sLocRef -> existingTestLocRef.contains(sLocRef));
    reportDTO.setExistingTestResources(existingTestResources);

    final Set<String> existingSuiteLocRef = suitesData.stream().map(suiteData -> suiteData.getLocRef()).collect(Collectors.toSet());
    // Uses the same filter scheme as the test pass, but with the suites' locRefs, so a Loc
    // referenced by both a test and a suite appears in both lists.
    final List<Resource> existingSuiteResources = ReportParser.parseLocResource(reportFile, sLocRef -> existingSuiteLocRef.contains(sLocRef));
    reportDTO.setExistingSuiteResources(existingSuiteResources);

    return reportDTO;
  }

}
