/*
 * Reads a test report XML with SAX in two kinds of pass. One gathers Loc resources whose locRef
 * passes a filter; the other gathers tests and the suites that enclose them. TestDataHandler keeps
 * a stack of the TestSuite elements currently open. Each Test records the open suites, leaving out
 * any suite that shares its locRef. Each open suite not yet fully initialized receives the test's
 * id and joins the suite set. Results come back wrapped in UnprocessedStructureData.
 */
package com.ellelia.jtest.tiacmd.reportlayer.parsers;

import com.ellelia.jtest.tiacmd.dto.SuiteData;
import com.ellelia.jtest.tiacmd.dto.TestData;
import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;
import com.ellelia.jtest.tiacmd.utils.ParserUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ReportParser {


  /**
   * Works like the coverage Loc pass, but keeps only Loc elements whose locRef passes the filter,
   * and logs malformed hashes at debug level.
   */
  public static List<Resource> parseLocResource(File reportFile, Predicate<String> locRefFilter) throws IOException, ParserConfigurationException, SAXException {
    LocHandler handler = new LocHandler(locRefFilter);
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(reportFile))) {
      SAXParser saxParser = ParserUtils.createSaxParserWithDisabledXxe();
      saxParser.parse(bis, handler);
    }
    return handler.getLocs();
  }

  public static UnprocessedStructureData parseTestData(File reportFile) throws IOException, ParserConfigurationException, SAXException {
    TestDataHandler handler = new TestDataHandler();
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(reportFile))) {
      SAXParser saxParser = ParserUtils.createSaxParserWithDisabledXxe();
      saxParser.parse(bis, handler);
    }
    return new UnprocessedStructureData(handler.getSuiteData(), handler.getTestData());
  }

  private static class LocHandler extends DefaultHandler {

    private final Logger _LOGGER = LoggerFactory.getLogger(LocHandler.class);

    private final Predicate<String> _locRefFilter;
    private ArrayList<Resource> _cResource;

    public LocHandler(Predicate<String> locRefFilter) {
      super();
      _locRefFilter = locRefFilter;
      _cResource = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("Loc".equals(qName)) {
        String sLocRefAttribute = attributes.getValue("locRef");
        if (_locRefFilter.test(sLocRefAttribute)) {
          String sUriAttribute = attributes.getValue("uri");
          String sHashAttribute = attributes.getValue("hash");

          // A missing or non-numeric hash leaves 0, since parseInt also throws
          // NumberFormatException on null.
          int iHash = 0;
          try {
            iHash = Integer.parseInt(sHashAttribute);
          } catch (NumberFormatException nfe) {
            _LOGGER.debug("TIA-CORE: NumberFormatException for locRef=" + sLocRefAttribute + " value=" + sHashAttribute);
          }
          Resource resource = new Resource(sUriAttribute, iHash, sLocRefAttribute);
          _cResource.add(resource);
        }
      }
    }

    public List<Resource> getLocs() {
      return _cResource;
    }
  }

  private static class TestDataHandler extends DefaultHandler {

    private List<TestData> _cTestData;
    private Set<SuiteData> _cSuiteData;
    /**
     * Open suites from outermost to innermost. A suite is pushed at its start tag and popped at
     * its end tag, so this relies on the XML nesting.
     */
    private LinkedList<SuiteData> _cWrappingSuites;

    public TestDataHandler() {
      super();
      _cTestData = new ArrayList<>();
      _cSuiteData = new HashSet<>();
      _cWrappingSuites = new LinkedList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("Test".equals(qName)) {
        String sLocRef = attributes.getValue("locRef");
        String sId = attributes.getValue("id");
        String sName = attributes.getValue("name");
        String sFail = attributes.getValue("fail");
        String sErr = attributes.getValue("err");
        // Any value other than "0" counts. For example, fail="2" gives true, while fail="0" or no
        // fail attribute gives false.
        boolean bFail = sFail != null && !"0".equals(sFail);
        boolean bIncomplete = sErr != null && !"0".equals(sErr);
        List<SuiteData> wrappingSuites = getWrappingSuites(sLocRef);
        wrappingSuites.stream().forEach(suite -> {
          // A suite is refilled and stored only while it reports itself not fully initialized. A
          // suite with no Test anywhere beneath it never reaches the suite set. Repeat adds are
          // absorbed by the set through SuiteData's equality.
          if (false == suite.isFullyInitialized()) {
            suite.refillParentQualifies(sId);
            _cSuiteData.add(suite); // store suite with filled parent qualifies[]
          }
        });
        // The TestData gets the filtered wrapping-suite list built above, not the live stack.
        _cTestData.add(new TestData(sLocRef, sId, sName, bFail, bIncomplete, ParserUtils.createClassId(sLocRef, sId, sName), wrappingSuites));
      } else if ("TestSuite".equals(qName)) {
        // Any of locRef, id and name may be null if the attribute is absent.
        SuiteData suiteData = new SuiteData(attributes.getValue("locRef"), attributes.getValue("id"), attributes.getValue("name"));
        _cWrappingSuites.add(suiteData);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("TestSuite".equals(qName)) {
        // Pops the innermost suite, the one whose end tag this is.
        _cWrappingSuites.removeLast();
      }
    }

    public List<TestData> getTestData() {
      return _cTestData;
    }

    public Set<SuiteData> getSuiteData() {
      return _cSuiteData;
    }

    /**
     * Example: with open suites A (locRef "L1") and B (locRef "L2"), a Test at locRef "L2" gets
     * [A], keeping outer-to-inner order.
     */
    private List<SuiteData> getWrappingSuites(String sLockRef) {
      return _cWrappingSuites.stream().filter(suite -> !sLockRef.equals(suite.getLocRef())).collect(Collectors.toList());
    }

  }

  /**
   * Unprocessed test structure data from the report.
   */
  public static class UnprocessedStructureData {

    /**
     * These initial collections are always replaced by the constructor's arguments.
     */
    private Set<SuiteData> _suiteDataList = new HashSet<>();
    private List<TestData> _testDataList = new ArrayList<>();

    public UnprocessedStructureData(final Set<SuiteData> suiteDataList, final List<TestData> testDataList) {
      _suiteDataList = suiteDataList;
      _testDataList = testDataList;
    }

    public Set<SuiteData> getSuiteDataList() {
      return _suiteDataList;
    }

    public List<TestData> getTestDataList() {
      return _testDataList;
    }
  }
}
