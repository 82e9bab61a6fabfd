/*
 * Runs one analysis against a fixed pair of reference report and coverage files and caches what it
 * produces. runAnalysis parses the reference reports once, passes them with the given scope to
 * ModifiedProcessor, and wraps both in a ProcessedDTO.
 */
package com.ellelia.xtest.testimpact;

import com.ellelia.xtest.testimpact.dto.IModifiedDTO;
import com.ellelia.xtest.testimpact.dto.IProcessedDTO;
import com.ellelia.xtest.testimpact.dto.IReportDTO;
import com.ellelia.xtest.testimpact.dto.ProcessedDTO;
import com.ellelia.xtest.testimpact.reports.XMLReportsProcessor;
import com.ellelia.xtest.testimpact.scope.IRootDirSourcesScope;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class TIAController {
  private final File _referenceReportFile;
  private final File _referenceCoverageFile;
  /**
   * Once this is set, later runAnalysis calls return it and ignore the scope they pass, so a
   * different scope needs a new controller.
   */
  private IProcessedDTO _resultDTO = null;
  private IReportDTO _reportDTO = null;

  public TIAController(String referenceCoverageFile, String referenceReportFile) {
    _referenceReportFile = new File(referenceReportFile);
    _referenceCoverageFile = new File(referenceCoverageFile);
  }

  public IProcessedDTO runAnalysis(IRootDirSourcesScope sourcesScope)
      throws ParserConfigurationException, SAXException, IOException {
    if (_reportDTO == null) {
      _reportDTO = XMLReportsProcessor.processReports(_referenceCoverageFile,
          _referenceReportFile);
    }
    if (_resultDTO == null) {
      IModifiedDTO modifiedDTO = ModifiedProcessor
          .processReports(sourcesScope, _referenceCoverageFile, _reportDTO);
      _resultDTO = new ProcessedDTO(_reportDTO, modifiedDTO);
    }
    return _resultDTO;
  }
}
