/*
 * Runs a two-stage analysis once and caches the result. The coverage and report files are
 * processed first, and that result, with the root directory and coverage file, feeds the
 * modification stage. Both outputs are then bundled into one result object.
 */
package com.ellelia.jtest.tiacmd.controller;

import com.ellelia.jtest.tiacmd.dto.IModifiedDTO;
import com.ellelia.jtest.tiacmd.dto.IProcessedDTO;
import com.ellelia.jtest.tiacmd.dto.IReportDTO;
import com.ellelia.jtest.tiacmd.dto.ProcessedDTO;
import com.ellelia.jtest.tiacmd.modifiedlayer.ModifiedProcessor;
import com.ellelia.jtest.tiacmd.reportlayer.XMLReportsProcessor;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

 public class TIAController
{
  private final File _referenceReportFile;
  private final File _referenceCoverageFile;
  private final String _rootDir;
  private IProcessedDTO _resultDTO = null;

  public TIAController(String rootDir, String referenceCoverageFile, String referenceReportFile) {
    this._referenceReportFile = new File(referenceReportFile);
    this._referenceCoverageFile = new File(referenceCoverageFile);
    this._rootDir = rootDir;
  }
  public IProcessedDTO runAnalysis() throws ParserConfigurationException, SAXException, IOException
  {
    // Later calls return the cached object without reading the files again. If either stage
    // throws, nothing is cached and the next call runs both stages again.
    if(_resultDTO == null){
      IReportDTO reportDTO = XMLReportsProcessor.processReports(_referenceCoverageFile, _referenceReportFile);
      // This call must come after report processing, because it takes reportDTO as input.
      IModifiedDTO modifiedDTO = ModifiedProcessor.processReports(_rootDir, _referenceCoverageFile, reportDTO);
      _resultDTO = new ProcessedDTO(reportDTO, modifiedDTO);
    }
    return _resultDTO;
  }
}
