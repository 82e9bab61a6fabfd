/*
 * Reads coverage XML with a SAX parser from ParserUtils, either collecting every Loc element as a
 * Resource or collecting the ids of tests that cover selected locations. Each public method opens
 * the file, runs a fresh handler through one parse, and returns that handler's collection. The
 * test-id handler depends on document order: Test elements must come before the CtxCvg elements
 * that name them by testRef. A CtxCvg counts only while it sits inside a CvgData whose locRef
 * passed the filter. getCoverageVersion instead scans the raw text lines for a ver attribute.
 */
package com.ellelia.jtest.tiacmd.reportlayer.parsers;

import com.ellelia.jtest.tiacmd.reportlayer.resource.Resource;
import com.ellelia.jtest.tiacmd.utils.ParserUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Coverage file SAX parser implementation. XXEs disabled.
 */
public class CoverageParser {

  /**
   * Returns every Loc in document order with no filtering. The stream is closed by
   * try-with-resources even when parsing throws.
   */
  public static List<Resource> parseLocResource(File coverageFile) throws IOException, ParserConfigurationException, SAXException {
    LocHandler locHandler = new LocHandler();
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(coverageFile))) {
      SAXParser saxParser = ParserUtils.createSaxParserWithDisabledXxe();
      saxParser.parse(bis, locHandler);
    }
    return locHandler.getLocs();
  }

  /**
   * The result holds the ids of tests whose context coverage falls inside a CvgData accepted by
   * locRefFilter.
   */
  public static Set<String> parseLocRelatedTestIds(File coverageFile, Predicate<String> locRefFilter) throws IOException, ParserConfigurationException, SAXException {
    LocRelatedTestIdsHandler locRelatedTestIdsHandler = new LocRelatedTestIdsHandler(locRefFilter);
    try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(coverageFile))) {
      SAXParser saxParser = ParserUtils.createSaxParserWithDisabledXxe();
      saxParser.parse(bis, locRelatedTestIdsHandler);
    }
    return locRelatedTestIdsHandler.getTestIds();
  }

  /**
   * Attempts to retrieve the first 'ver' value of first 5 lines of the report. If
   * this value can not be founded the method returns '-1' as an answer.
   */
  static int getCoverageVersion(Path report) throws IOException {
    // go line by line
    try (LineNumberReader lnr = new LineNumberReader(new FileReader(report.toFile()))) {
      String sLine = null;
      while ((sLine = lnr.readLine()) != null) {
        // assumption: report version must be defined in <coverage> tag.
        if (lnr.getLineNumber() <= 5 && sLine.toLowerCase().contains("<coverage ")) {
          // Splitting on single spaces needs ver="…" as its own space-separated token. A tab
          // before it, or spaces around '=', means no token matches and the search goes on.
          String[] aToken = sLine.split(" ");
          for (String sToken : aToken) {
            if (sToken != null && sToken.startsWith("ver=\"")) {
              // Takes the text between the leading ver=" and the next quote, so ver="12",
              // ver="12"> and ver="12"/> all give 12.
              String sValue = sToken.substring(5, sToken.indexOf('"', 5));
              // A missing closing quote makes indexOf return -1, so substring throws. A
              // non-numeric value makes parseInt throw. Neither exception is caught here.
              return Integer.parseInt(sValue);
            }
          }
        } else if (lnr.getLineNumber() > 5) {
          break;
        }
      }
    }
    // Also reached for an empty file, or when the coverage tag has no ver token.
    return -1;
  }

  private static class LocHandler extends DefaultHandler {

    private ArrayList<Resource> _cResource;

    public LocHandler() {
      super();
      _cResource = new ArrayList<>();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("Loc".equals(qName)) {
        String sLocRefAttribute = attributes.getValue("locRef");
        String sUriAttribute = attributes.getValue("uri");
        String sHashAttribute = attributes.getValue("hash");

        // parseInt throws NumberFormatException for null as well as for non-digits, so both a
        // missing and a malformed hash leave 0.
        int iHash = 0;
        try {
          iHash = Integer.parseInt(sHashAttribute);
        } catch (NumberFormatException nfe) {
          ; //squash
        }
        Resource resource = new Resource(sUriAttribute, iHash, sLocRefAttribute);
        _cResource.add(resource);
      }
    }

    public List<Resource> getLocs() {
      return _cResource;
    }
  }

  private static class LocRelatedTestIdsHandler extends DefaultHandler {

    private final Logger _LOGGER = LoggerFactory.getLogger(LocRelatedTestIdsHandler.class);

    private final Predicate<String> _locRefFilter;
    /**
     * Maps each Test's testRef to its id. A later Test with the same testRef overwrites the
     * earlier mapping.
     */
    private Map<String, String> _hTestRefTestId;
    private Set<String> _hsTestIds;
    /**
     * True from the start of a CvgData whose locRef passed the filter until that CvgData's end
     * tag.
     */
    private boolean _bModifiedResource;

    public LocRelatedTestIdsHandler(Predicate<String> locRefFilter) {
      _hTestRefTestId = new HashMap<>();
      _hsTestIds = new HashSet<>();
      _bModifiedResource = false;
      _locRefFilter = locRefFilter;
    }

    public Set<String> getTestIds() {
      return _hsTestIds;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      if ("Test".equals(qName)) {
        String sTestRef = attributes.getValue("testRef");
        String sId = attributes.getValue("id");
        if (sTestRef != null && sId != null) {
          _hTestRefTestId.put(sTestRef, sId);
        }
      } else if ("CvgData".equals(qName)) {
        String sLocRef = attributes.getValue("locRef");
        // The filter receives null when the CvgData has no locRef attribute.
        if (_locRefFilter.test(sLocRef)) {
          _bModifiedResource = true;
        }
      } else if (_bModifiedResource && "CtxCvg".equals(qName)) {
        String sTestId = attributes.getValue("test");
        // Older files list space-separated testRefs instead of a test id, and these are resolved
        // through the map. A testRef with no earlier Test element resolves to null, and that null
        // goes into the set.
        if (sTestId == null) { // pre testRef-> testId conversion
          String sTestRefs = attributes.getValue("testRefs");
          if (sTestRefs != null) {
            // split testRefs
            String[] aTestRef = sTestRefs.split(" ");
            for (String testRefId : aTestRef) {
              String sBasedTest = _hTestRefTestId.get(testRefId);
              _hsTestIds.add(sBasedTest);
            }
          } else {
            _LOGGER.debug("TIA-CORE: Null testRefs attribute for " + qName);
          }
        } else if (!"NO_TEST".equals(sTestId)) {
          _hsTestIds.add(sTestId);
        }
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if ("CvgData".equals(qName)) {
        // Clearing the flag here keeps CtxCvg elements outside a matching CvgData from adding ids.
        _bModifiedResource = false;
      }
    }
  }

}
